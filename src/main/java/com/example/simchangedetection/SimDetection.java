/*
 * Serves two Cordova actions over one stored snapshot of the active SIMs. "getSimState" checks
 * permissions, then records the snapshot and replies with it. "detectSimChange" builds a fresh
 * snapshot the same way and compares it with the stored one. Each snapshot is a set of
 * "ICCID:state" strings, so order does not matter. On a mismatch detectSimChange calls
 * saveSimDataInSharedPreferences, which turns the current snapshot into the baseline for the next
 * comparison. Permission results resume through the callbackContext field, which every execute
 * call overwrites.
 */
package com.example.simchangedetection;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores the serial number and state of each active SIM in shared preferences and compares later
 * readings against them to detect a change.
 */
public class SimDetection extends CordovaPlugin {

    /**
     * Request code for the ActivityCompat request made inside getSimState.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1;
    /**
     * Request code for the cordova.requestPermissions request in execute;
     * onRequestPermissionResult checks only this one.
     */
    private static final int REQUEST_CODE_READ_PHONE_STATE = 1;
    /**
     * Preference file shared by the save and detect paths; both must read and write the same name.
     */
    private static final String PREFS_NAME = "SIM_PREFS";
    
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch so that a later permission result can answer this call.
        this.callbackContext = callbackContext;

        if (action.equals("getSimState")) {
            if (cordova.hasPermission(Manifest.permission.READ_PHONE_STATE) && cordova.hasPermission(Manifest.permission.READ_SMS) && cordova.hasPermission(Manifest.permission.READ_PHONE_NUMBERS)) {
                getSimState(callbackContext);
            } else {
                cordova.requestPermissions(this, REQUEST_CODE_READ_PHONE_STATE, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS});
            }
            return true;
        } else if (action.equals("detectSimChange")) {
            // No permission check happens on this path; if the subscription list comes back null,
            // the current snapshot is empty and is compared as such.
            detectSimChange(cordova.getContext(), callbackContext);
            return true;
        }

        // An unknown action both sends an error and returns false.
        callbackContext.error("Invalid action");
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (requestCode == REQUEST_CODE_READ_PHONE_STATE) {
            // Only READ_PHONE_STATE is checked again here, so the state is read even if the other
            // two permissions were refused.
            if (cordova.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                getSimState(callbackContext);
            } else {
                callbackContext.error("No SIM Card Detected/No Permission");
            }
        }
    }

    private void getSimState(CallbackContext callbackContext) {
        // If READ_PHONE_STATE is missing, it is requested through the activity and nothing is sent
        // to the callback here.
        if (ContextCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(cordova.getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        } else {
            saveSimDataInSharedPreferences(cordova.getContext(), callbackContext);
        }
    }

    /**
     * Writes one "simState<i>" key per subscription plus the set "simData", which holds
     * "ICCID:state" for each SIM, for example {"8901:5", "8902:5"}.
     */
    private void saveSimDataInSharedPreferences(Context context, CallbackContext callbackContext) {
        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // Every reply in this method allows a null callbackContext, and then only the toast is
        // shown.
        if (subscriptionManager == null) {
            if (callbackContext != null) {
                callbackContext.error("SubscriptionManager service is not available");
            }
            return;
        }

        List<SubscriptionInfo> activeSubscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> simData = new HashSet<>();

        if (activeSubscriptions != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Key suffix i is the position in the list, not the slot: a single SIM in slot 1 is
            // written as "simState0".
            for (int i = 0; i < activeSubscriptions.size(); i++) {
                SubscriptionInfo subscriptionInfo = activeSubscriptions.get(i);
                int slotIndex = subscriptionInfo.getSimSlotIndex();
                String state = getSimStateString(telephonyManager, slotIndex);
                simData.add(subscriptionInfo.getIccId() + ":" + state);
                editor.putString("simState" + i, state);
            }
            // The whole set replaces the stored one. apply writes to disk in the background, but
            // later reads of these preferences in the same process see the new value at once.
            editor.putStringSet("simData", simData);
            editor.apply();
            if (callbackContext != null) {
                // The reply is the set's toString, for example "[8901:5]", not JSON.
                callbackContext.success(simData.toString());
            }
            Toast.makeText(context, activeSubscriptions.size() + " SIM Card(s) Detected", Toast.LENGTH_SHORT).show();
        } else {
            if (callbackContext != null) {
                callbackContext.error("No SIM Card Detected/No Permission");
            }
            Toast.makeText(context, "No SIM Card Detected/No Permission", Toast.LENGTH_SHORT).show();
        }
    }

    private String getSimStateString(TelephonyManager telephonyManager, int slotIndex) {
        // From API O the state is read per slot; below that every SIM gets the default SIM's
        // state. The value is a TelephonyManager SIM_STATE_ constant as a decimal string, for
        // example "5" for SIM_STATE_READY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return String.valueOf(telephonyManager.getSimState(slotIndex));
        } else {
            return String.valueOf(telephonyManager.getSimState());
        }
    }

    private void detectSimChange(Context context, CallbackContext callbackContext) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Nothing stored yet gives an empty set, so the first check on a device with a SIM reports
        // a change and saves the first baseline.
        Set<String> storedSimData = prefs.getStringSet("simData", new HashSet<>());

        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (subscriptionManager == null) {
            Toast.makeText(context, "SubscriptionManager service is not available", Toast.LENGTH_SHORT).show();
            if (callbackContext != null) {
                callbackContext.error("SubscriptionManager service is not available");
            }
            return;
        }

        List<SubscriptionInfo> activeSubscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        Set<String> currentSimData = new HashSet<>();

        // With a null list the current set stays empty; if the stored set is also empty, the
        // result is "No SIM change detected".
        if (activeSubscriptions != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            for (SubscriptionInfo subscriptionInfo : activeSubscriptions) {
                int slotIndex = subscriptionInfo.getSimSlotIndex();
                String state = getSimStateString(telephonyManager, slotIndex);
                currentSimData.add(subscriptionInfo.getIccId() + ":" + state);
            }
        }

        // Each SIM's serial number is compared with its state, so a SIM replaced by another one
        // in the same state is seen as a change.
        if (!storedSimData.equals(currentSimData)) {
            Toast.makeText(context, "SIM Card(s) Changed", Toast.LENGTH_SHORT).show();
            // A change is reported through the save's own reply, the bracketed set string such as
            // "[8902:5]", or an error if the list is null at that moment.
            saveSimDataInSharedPreferences(context, callbackContext);
        } else {
            if (callbackContext != null) {
                callbackContext.success("No SIM change detected");
            }
            Toast.makeText(context, "No SIM change detected", Toast.LENGTH_SHORT).show();
        }
    }
}
