/*
 * Checks under Robolectric that the ids in R resolve to the expected type/entry pairs and that the
 * merged manifest wires them in. It covers the app label, both icons, the game mode config
 * meta-data, the RanKeepOnline service's export flag, and the permissions for a special-use
 * foreground service that posts notifications. The one test reads everything through the Context's
 * Resources and PackageManager. The name helper turns each id into the string that is compared.
 */
package com.ralravik.clientgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.ralravik.clientgs.net.RanKeepOnline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void manifestAndResourcesAreTheOnesThatRNames() throws Exception {
        Resources res = context.getResources();
        // Comparing type/entry names rather than raw ids catches an id that exists but points at
        // another resource, such as a drawable where a mipmap is expected.
        assertEquals("string/app_name", name(res, R.string.app_name));
        assertEquals("mipmap/app_icon", name(res, R.mipmap.app_icon));
        assertEquals("mipmap/app_icon_round", name(res, R.mipmap.app_icon_round));
        assertEquals("mipmap/ic_launcher_background", name(res, R.mipmap.ic_launcher_background));
        assertEquals("mipmap/ic_launcher_foreground", name(res, R.mipmap.ic_launcher_foreground));
        assertEquals("xml/game_mode_config", name(res, R.xml.game_mode_config));

        PackageManager pm = context.getPackageManager();
        // GET_META_DATA is needed: without it metaData is null and the getInt below throws a
        // NullPointerException.
        ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        assertEquals(R.string.app_name, app.labelRes);
        assertEquals(R.mipmap.app_icon, app.icon);
        assertEquals(R.mipmap.app_icon_round, app.roundIconRes);
        assertEquals(R.xml.game_mode_config, app.metaData.getInt("android.game_mode_config"));
        XmlResourceParser config = res.getXml(R.xml.game_mode_config);
        // Steps past START_DOCUMENT and any other events to the root element, whose name must be
        // game-mode-config.
        while (config.next() != XmlPullParser.START_TAG) { }
        assertEquals("game-mode-config", config.getName());

        ServiceInfo service = pm.getServiceInfo(new ComponentName(context, RanKeepOnline.class), 0);
        // Not exported, so other apps cannot start or bind the service.
        assertFalse(service.exported);
        List<String> permissions = Arrays.asList(pm.getPackageInfo(context.getPackageName(),
            PackageManager.GET_PERMISSIONS).requestedPermissions);
        // containsAll lets the manifest request more permissions; only these three must be among
        // them.
        assertTrue(permissions.containsAll(Arrays.asList("android.permission.FOREGROUND_SERVICE",
            "android.permission.FOREGROUND_SERVICE_SPECIAL_USE", "android.permission.POST_NOTIFICATIONS")));
    }

    private static String name(Resources res, int id) {
        // Gives, for example, "mipmap/app_icon": the type name, a slash, then the entry name,
        // without the package prefix that getResourceName would add.
        return res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
    }
}
