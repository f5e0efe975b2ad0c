package com.ralravik.clientgs;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f0023;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 0x7f0d0000;
        public static int app_icon_round = 0x7f0d0001;
        public static int ic_launcher_background = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0003;
    }

    public static final class xml {
        private xml() {}
        public static int game_mode_config = 0x7f120001;
    }
}
