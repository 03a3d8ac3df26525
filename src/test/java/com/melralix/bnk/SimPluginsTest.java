/*
 * Exercises CustomSimPlugin, which gives details for each SIM, and SimDetection, which handles SIM
 * states and changes, through the stub launcher on SIMs set by Phone. Permissions are either
 * granted up front or answered through the dialog the plugin opens, and only after that does the
 * reply arrive. SimDetection keeps the last states in the SIM_PREFS preferences, and
 * detectSimChange compares against them.
 */
package com.melralix.bnk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SubscriptionManager;

import com.melralix.bnk.stubs.Launch;
import com.melralix.bnk.stubs.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimPluginsTest {
    /**
     * Same layout as Phone.setSims: slot, SIM state, ICCID, carrier name, line number.
     */
    private static final String SIM_1 = "0,5,8901,Alpha,+15550001";
    private static final String SIM_2 = "1,5,8902,Beta,+15550002";

    /**
     * JUnit makes a new instance per test, so the activity starts before any SIMs or permissions
     * are set, and the plugins must read these when called.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final List<PluginResult> replies = new ArrayList<>();

    private PluginResult call(String service, String action) throws JSONException {
        replies.clear();
        assertTrue(Launch.call(activity, service, action, "[]", replies));
        // null means the plugin has replied nothing yet, as happens while its permission dialog is
        // open.
        return replies.isEmpty() ? null : replies.get(0);
    }

    private static void assertReply(PluginResult.Status status, String message, PluginResult reply) {
        // getStatus gives the status as its ordinal int.
        assertEquals(status.ordinal(), reply.getStatus());
        assertEquals(message, reply.getStrMessage());
    }

    private static void assertSims(PluginResult reply) throws JSONException {
        assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
        JSONArray sims = new JSONArray(reply.getMessage());
        assertEquals(2, sims.length());
        for (int i = 0; i < 2; i++) {
            JSONObject sim = sims.getJSONObject(i);
            assertEquals(i, sim.getInt("slotIndex"));
            // Each SIM must carry its own values. For example, slot 1 gives 8902, Beta and
            // +15550002, not the first SIM's values.
            assertEquals("890" + (i + 1), sim.getString("simSerialNumber"));
            assertEquals(i == 0 ? "Alpha" : "Beta", sim.getString("carrierName"));
            assertEquals("+1555000" + (i + 1), sim.getString("phoneNumber"));
        }
    }

    @Test
    public void getSimInfoGivesEachSimItsOwnValues() throws JSONException {
        Phone.setSims(SIM_1, SIM_2);
        Phone.grantPermissions();
        assertSims(call("CustomSimPlugin", "getSimInfo"));
    }

    @Test
    public void getSimInfoAnswersThePermissionDialog() throws JSONException {
        Phone.setSims(SIM_1, SIM_2);
        assertEquals(null, call("CustomSimPlugin", "getSimInfo"));
        // Allowing only READ_PHONE_STATE still ends in Permission denied, so getSimInfo needs more
        // of what it asked for.
        Phone.answerPermissionDialog(activity, Manifest.permission.READ_PHONE_STATE);
        assertReply(PluginResult.Status.ERROR, "Permission denied", replies.get(0));

        call("CustomSimPlugin", "getSimInfo");
        Phone.answerPermissionDialog(activity, true);
        assertSims(replies.get(0));
    }

    @Test
    public void unknownActionsAreRefused() throws JSONException {
        // For an unknown action, CustomSimPlugin returns false without replying, while
        // SimDetection also replies an error.
        assertFalse(Launch.call(activity, "CustomSimPlugin", "getSimState", "[]", replies));
        assertTrue(replies.isEmpty());
        assertFalse(Launch.call(activity, "SimDetection", "getSimInfo", "[]", replies));
        assertReply(PluginResult.Status.ERROR, "Invalid action", replies.get(0));
    }

    @Test
    public void getSimStateRepliesAfterThePermissionDialog() throws JSONException {
        Phone.setSims(SIM_1, SIM_2);
        assertEquals(null, call("SimDetection", "getSimState"));
        Phone.answerPermissionDialog(activity, false);
        assertReply(PluginResult.Status.ERROR, "No SIM Card Detected/No Permission", replies.get(0));

        assertEquals(null, call("SimDetection", "getSimState"));
        // After a denial, the next call opens the dialog again instead of failing at once.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        Phone.answerPermissionDialog(activity, true);
        // The reply lists ICCID:state pairs in the bracketed, comma-separated text of a Java
        // collection.
        assertReply(PluginResult.Status.OK, "[8901:5, 8902:5]", replies.get(0));
    }

    @Test
    public void getSimStateStoresTheStates() throws JSONException {
        Phone.setSims(SIM_1, SIM_2);
        Phone.grantPermissions();
        assertReply(PluginResult.Status.OK, "[8901:5, 8902:5]", call("SimDetection", "getSimState"));
        SharedPreferences prefs = activity.getSharedPreferences("SIM_PREFS", Context.MODE_PRIVATE);
        // States are stored as strings under one key per slot, and the ICCID:state pairs are
        // stored as a string set.
        assertEquals("5", prefs.getString("simState0", null));
        assertEquals("5", prefs.getString("simState1", null));
        assertEquals(Set.of("8901:5", "8902:5"), prefs.getStringSet("simData", null));
        assertTrue(ShadowToast.showedToast("2 SIM Card(s) Detected"));
    }

    @Test
    public void withoutASubscriptionListGetSimInfoIsEmptyAndGetSimStateAnError() throws JSONException {
        shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(null);
        Phone.grantPermissions();
        // With a null subscription list, getSimInfo still replies an empty array, while
        // getSimState fails.
        assertEquals("[]", call("CustomSimPlugin", "getSimInfo").getMessage());
        assertReply(PluginResult.Status.ERROR, "No SIM Card Detected/No Permission", call("SimDetection", "getSimState"));
    }

    @Test
    public void detectSimChangeComparesWithTheStoredStates() throws JSONException {
        Phone.setSims(SIM_1, SIM_2);
        Phone.grantPermissions();
        call("SimDetection", "getSimState");
        // The first getSimState stores the states, so the same SIMs then give no change.
        assertReply(PluginResult.Status.OK, "No SIM change detected", call("SimDetection", "detectSimChange"));

        Phone.setSims(SIM_1, "1,5,8903,Gamma,+15550003");
        // A new ICCID in slot 1 is reported as the full new list of pairs.
        assertReply(PluginResult.Status.OK, "[8901:5, 8903:5]", call("SimDetection", "detectSimChange"));
        Phone.setSims(SIM_1, "1,1,8903,Gamma,+15550003");
        // A state change alone also counts as a change; the expected text fixes an order that is
        // not by slot.
        assertReply(PluginResult.Status.OK, "[8903:1, 8901:5]", call("SimDetection", "detectSimChange"));
        assertTrue(ShadowToast.showedToast("SIM Card(s) Changed"));
        // Each detected change overwrites the stored set, so the next comparison uses the latest
        // SIMs.
        assertEquals(Set.of("8901:5", "8903:1"),
                activity.getSharedPreferences("SIM_PREFS", Context.MODE_PRIVATE).getStringSet("simData", null));
    }
}
