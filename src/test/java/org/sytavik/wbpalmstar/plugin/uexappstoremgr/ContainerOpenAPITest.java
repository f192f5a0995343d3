package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.StubHost;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.bean.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.CommonUtility;

@RunWith(RobolectricTestRunner.class)
public class ContainerOpenAPITest {

    @Test
    public void otherAppsGetTheUserTheTokenAndStartInstalledApps() throws Exception {
        StubHost.startServer();
        new EUExAppStoreMgr(StubHost.engineWindow()).open(new String[] {
                "{\"softToken\":\"t1\",\"userName\":\"zhang\",\"userPsw\":\"pw\",\"token\":\"tgt-1\"}" });
        CommonUtility.USERNAME = null;
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://com.android.gdmcc.service");

        String user = "{\"userName\":\"zhang\",\"userPsw\":\"pw\",\"attach\":null}";
        assertEquals(user, resolver.call(uri, "user", "id&key", null).getString("result"));
        assertEquals(user, resolver.getType(Uri.parse("content://com.android.gdmcc.service/user#id&key")));
        assertEquals("tgt-1", resolver.call(uri, "token", "id&key", null).getString("result"));
        assertNull(resolver.call(uri, "push", "id&key", null).getString("result"));

        new AppBeanDao(app).addAppBean(new AppBean(new JSONObject("{\"id\":\"6\",\"appId\":\"mail\",\"packageName\":\"org.sytavik.mail\"}")));
        Bundle extras = new Bundle();
        extras.putString("to", "li");
        resolver.call(uri, "startApp", "mail&key-mail&tgt-1", extras);
        assertNull("not installed", shadowOf(app).getNextStartedActivity());
        resolver.call(uri, "startApp", "unknown&key&tgt-1", extras);
        assertNull("unknown", shadowOf(app).getNextStartedActivity());

        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.sytavik.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        resolver.call(uri, "startApp", "mail&key-mail&tgt-1", extras);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.map.MAIN", started.getAction());
        assertEquals("org.sytavik.mail", started.getPackage());
        assertEquals("li", started.getStringExtra("to"));
    }
}
