/*
 * The permissions property picks held (granted before the start), allow, or anything else, which
 * denies any dialog the call opens. The main looper is idled afterwards so that posted work shows
 * in the printout.
 */
package com.melralix.bnk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import com.melralix.bnk.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the host that starts the app and for its page: starts MainActivity on a phone set
 * from -D properties, sends one call through the PluginManager, and prints each reply, each toast
 * and whether the window is FLAG_SECURE. Not a test: run it with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws JSONException {
        Phone.setDataFolder(System.getProperty("dataDir", "/tmp/bnk/com.melralix.bnk"));
        Phone.setSims(System.getProperty("sims", "").isEmpty() ? new String[0] : System.getProperty("sims").split(";"));
        String permissions = System.getProperty("permissions", "held");
        if (permissions.equals("held")) {
            Phone.grantPermissions();
        }
        Phone.setDeveloperOptions(Boolean.getBoolean("devOptions"));
        Phone.setInstaller(System.getProperty("installer"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<PluginResult> replies = new ArrayList<>();
        boolean handled = call(activity, System.getProperty("service"), System.getProperty("action"), System.getProperty("args", "[]"), replies);
        if (!permissions.equals("held") && shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("permission dialog: " + permissions);
            Phone.answerPermissionDialog(activity, permissions.equals("allow"));
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("handled: " + handled);
        for (PluginResult reply : replies) {
            System.out.println("reply: " + PluginResult.Status.values()[reply.getStatus()] + " " + reply.getMessage());
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        System.out.println("FLAG_SECURE: " + secure);
    }

    /**
     * Hands one call to the plugin that the activity's PluginManager resolves for the service, and
     * adds to replies each result that reaches the page. Returns what the plugin's execute returns.
     */
    public static boolean call(MainActivity activity, String service, String action, String args, List<PluginResult> replies) throws JSONException {
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        CallbackContext callbackContext = new CallbackContext(service + action, appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // A result sent after the context has finished still goes to Cordova but is not
                // recorded.
                if (!isFinished()) {
                    replies.add(result);
                }
                super.sendPluginResult(result);
            }
        };
        return appView.getPluginManager().getPlugin(service).execute(action, new JSONArray(args), callbackContext);
    }
}
