/*
 * Robolectric test of the content provider that other apps reach through ContentResolver.call or
 * getType. The method is the call name or the URI path, and the argument is the call argument or
 * the URI fragment. That argument is "appId&appKey", optionally followed by "&token". Through
 * getType it may also end with "&" and a JSON object of extras. The test checks the key, user,
 * token and push answers and app launching.
 */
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
    public void storeAppsWithTheirKeyGetTheUserAndTheTokenAndStartInstalledApps() throws Exception {
        StubHost.startServer();
        // Opening the store supplies the user name, password and token that the provider is
        // expected to return.
        new EUExAppStoreMgr(StubHost.engineWindow()).open(new String[] {
                "{\"softToken\":\"t1\",\"userName\":\"zhang\",\"userPsw\":\"pw\",\"token\":\"tgt-1\"}" });
        // Cleared after open, so the answers below are expected even with this static field null.
        CommonUtility.USERNAME = null;
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://com.android.gdmcc.service");

        // Records an app with its appKey and package name, so the pair mail and key-mail is known.
        new AppBeanDao(app).addAppBean(new AppBean(new JSONObject("{\"id\":\"6\",\"appId\":\"mail\",\"appKey\":\"key-mail\",\"packageName\":\"org.sytavik.mail\"}")));
        // A wrong appKey gets a Bundle whose result is null, both through call and through
        // getType.
        assertNull("wrong key", resolver.call(uri, "user", "mail&key", null).getString("result"));
        assertNull("wrong key", resolver.getType(Uri.parse("content://com.android.gdmcc.service/token#mail&key")));
        // The user answer is JSON text with userName, userPsw and a null attach.
        String user = "{\"userName\":\"zhang\",\"userPsw\":\"pw\",\"attach\":null}";
        assertEquals(user, resolver.call(uri, "user", "mail&key-mail", null).getString("result"));
        assertEquals(user, resolver.getType(Uri.parse("content://com.android.gdmcc.service/user#mail&key-mail")));
        assertEquals("tgt-1", resolver.call(uri, "token", "mail&key-mail", null).getString("result"));
        // push gives no result even with a right key.
        assertNull(resolver.call(uri, "push", "mail&key-mail", null).getString("result"));

        Bundle extras = new Bundle();
        extras.putString("to", "li");
        // startApp takes appId&appKey&token plus the extras Bundle. No activity may start while
        // the package isn't installed, nor for an unknown appId.
        resolver.call(uri, "startApp", "mail&key-mail&tgt-1", extras);
        assertNull("not installed", shadowOf(app).getNextStartedActivity());
        resolver.call(uri, "startApp", "unknown&key&tgt-1", extras);
        assertNull("unknown", shadowOf(app).getNextStartedActivity());

        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.sytavik.mail";
        // Once the package is installed, the launch intent must use action
        // android.intent.action.map.MAIN, target the app's package and carry the extras.
        shadowOf(app.getPackageManager()).installPackage(mail);
        resolver.call(uri, "startApp", "mail&key-mail&tgt-1", extras);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.map.MAIN", started.getAction());
        assertEquals("org.sytavik.mail", started.getPackage());
        assertEquals("li", started.getStringExtra("to"));
        // Through getType the extras come as a JSON object after the token, here setting to to
        // wang.
        resolver.getType(Uri.parse("content://com.android.gdmcc.service/startApp#mail&key-mail&tgt-1&{\"to\":\"wang\"}"));
        assertEquals("wang", shadowOf(app).getNextStartedActivity().getStringExtra("to"));
    }
}
