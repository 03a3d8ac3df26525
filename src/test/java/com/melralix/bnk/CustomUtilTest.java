/*
 * Runs CustomUtil's coolMethod on a fresh MainActivity through the stub launcher, with the phone
 * set by Phone. The argument is a JSON object whose methodNumber picks a check. The reply is that
 * number followed by true when the check hits, or false when it does not. setUp puts the app back
 * in its own data folder before each test, and each test changes the other phone settings itself
 * before it calls.
 */
package com.melralix.bnk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import com.melralix.bnk.stubs.Launch;
import com.melralix.bnk.stubs.Phone;
import com.plugin.customutil.CustomUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomUtilTest {
    private static final String OWN_FOLDER = "/tmp/bnk/com.melralix.bnk";

    private final List<PluginResult> replies = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void setUp() {
        Phone.setDataFolder(OWN_FOLDER);
    }

    /** Starts the app on the phone as set, and replies what coolMethod answers for the argument. */
    private String coolMethod(String argument) throws JSONException {
        // A new activity is built for each call, so a FLAG_SECURE set by an earlier call cannot
        // carry over.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        replies.clear();
        assertTrue(Launch.call(activity, "CustomUtil", "coolMethod", new JSONArray().put(argument).toString(), replies));
        // Only the first reply is read, because the tests expect coolMethod to answer once.
        return replies.get(0).getStrMessage();
    }

    private String methodNumber(String number) throws JSONException {
        // The number is spliced in unquoted, so passing "\"102\"" sends a JSON string, and the
        // method is expected to accept either form.
        return coolMethod("{\"methodNumber\":" + number + "}");
    }

    @Test
    public void developerOptions() throws JSONException {
        Phone.setDeveloperOptions(true);
        assertEquals("101true", methodNumber("101"));
        Phone.setDeveloperOptions(false);
        assertEquals("false", methodNumber("101"));
    }

    @Test
    public void clonedApp() throws JSONException {
        // Both a numbered folder before the package name and a suffix after it count as a cloned
        // app; the plain own folder does not.
        Phone.setDataFolder("/tmp/bnk/999/com.melralix.bnk");
        assertEquals("102true", methodNumber("102"));
        Phone.setDataFolder("/tmp/bnk/com.melralix.bnk.a.b");
        assertEquals("102true", methodNumber("\"102\""));
        Phone.setDataFolder(OWN_FOLDER);
        assertEquals("false", methodNumber("102"));
    }

    @Test
    public void unknownSource() throws JSONException {
        // With no installer set, the app counts as coming from an unknown source; Play's package
        // clears that.
        assertEquals("103true", methodNumber("103"));
        Phone.setInstaller("com.android.vending");
        assertEquals("false", methodNumber("103"));
    }

    @Test
    public void tapJackingProtection() throws JSONException {
        // Check 104 answers false yet marks the window secure, but only after the main looper has
        // run the posted work.
        assertEquals("false", methodNumber("104"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void allChecksReportTheFirstHit() throws JSONException {
        Phone.setDeveloperOptions(true);
        Phone.setDataFolder("/tmp/bnk/999/com.melralix.bnk");
        // 11111 runs every check and reports the first hit. Switching off each hit in turn shows
        // the order 101, 103, 102.
        assertEquals("101true", methodNumber("11111"));
        Phone.setDeveloperOptions(false);
        assertEquals("103true", methodNumber("11111"));
        Phone.setInstaller("com.android.vending");
        assertEquals("102true", methodNumber("11111"));
        Phone.setDataFolder(OWN_FOLDER);
        assertEquals("false", methodNumber("11111"));
    }

    @Test
    public void argumentThatIsNoJsonObjectFails() {
        // A bare number is not a JSON object, so execute throws, nothing is replied and the window
        // stays unsecured.
        assertThrows(JSONException.class, () -> coolMethod("104"));
        assertTrue(replies.isEmpty());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void installerCalls() {
        assertFalse(CustomUtil.isInstalledViaGooglePlay(RuntimeEnvironment.getApplication()));
        Phone.setInstaller("com.android.vending");
        assertTrue(CustomUtil.isInstalledViaGooglePlay(RuntimeEnvironment.getApplication()));
        // isInstalledVia compares the installer with the package given, so a store matches only
        // once it is the installer.
        assertFalse(CustomUtil.isInstalledVia(RuntimeEnvironment.getApplication(), "com.example.store"));
        Phone.setInstaller("com.example.store");
        assertFalse(CustomUtil.isInstalledViaGooglePlay(RuntimeEnvironment.getApplication()));
        assertTrue(CustomUtil.isInstalledVia(RuntimeEnvironment.getApplication(), "com.example.store"));
    }
}
