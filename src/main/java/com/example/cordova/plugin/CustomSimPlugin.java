/*
 * Answers the Cordova action "getSimInfo" with a JSON array holding one object per active SIM
 * subscription, giving its slot, country, operator, serial, carrier name and line number. execute
 * keeps the callback in a field, then either reads the SIM data at once or asks for three phone
 * permissions. When the permission result arrives, onRequestPermissionResult resumes through that
 * same field, so the callback from the most recent execute call is the one answered. fetchSimInfo
 * does all the reading and sends one success reply carrying the whole array.
 */
package com.example.cordova.plugin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSimPlugin extends CordovaPlugin {
    /**
     * Request code given to requestPermissions in execute and matched in
     * onRequestPermissionResult; the two uses must stay equal.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1;
    /**
     * Set on each getSimInfo call and read again when the permission result arrives; a second call
     * made before that replaces it.
     */
    private CallbackContext callbackContext;

 @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getSimInfo")) {
            this.callbackContext = callbackContext;
            // Reading starts at once only when all three permissions are held; if any one is
            // missing, all three are requested together.
            if (cordova.hasPermission(Manifest.permission.READ_PHONE_STATE) && cordova.hasPermission(Manifest.permission.READ_SMS) && cordova.hasPermission(Manifest.permission.READ_PHONE_NUMBERS)) {
            fetchSimInfo();
            } else {
                cordova.requestPermissions(this, REQUEST_READ_PHONE_STATE, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS});
            }
            // True tells Cordova the action was taken even while the reply waits on the permission
            // dialog; any other action name returns false.
            return true;
        }
        return false;
    }

    private void fetchSimInfo() {
        Context context = cordova.getActivity().getApplicationContext();
        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
        // A null list means no active subscription: the reply is then an empty array.
        if (subscriptionInfos == null) {
            subscriptionInfos = Collections.emptyList();
        }
        JSONArray result = new JSONArray();

        for (SubscriptionInfo info : subscriptionInfos) {
            JSONObject simInfo = new JSONObject();
            try {
					String phoneNumber;
						// From API R the per-subscription TelephonyManager gives each SIM its own
						// number; below that every entry gets the default line's number.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						    phoneNumber = telephonyManager.createForSubscriptionId(info.getSubscriptionId()).getLine1Number();
						} else {
						    phoneNumber = telephonyManager.getLine1Number();
						}
                  
                int slotIndex = info.getSimSlotIndex();
                // Country and operator come from the default TelephonyManager, so on a dual-SIM
                // device both entries carry the same values here.
                String countryIso = telephonyManager.getSimCountryIso();
                String operatorName = telephonyManager.getSimOperatorName();
                String simSerialNumber = info.getIccId();
               String carrierName = info.getCarrierName().toString();
                
                simInfo.put("slotIndex", slotIndex);
                simInfo.put("countryIso", countryIso);
                simInfo.put("operatorName", operatorName);
                simInfo.put("simSerialNumber", simSerialNumber);
                simInfo.put("carrierName", carrierName);
                simInfo.put("phoneNumber", phoneNumber);

                result.put(simInfo);
            } catch (JSONException e) {
                callbackContext.error("Error fetching SIM data: " + e.getMessage());
            }
        }

        callbackContext.success(result);
    }

@Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Only the request code this plugin sent is handled; other codes are ignored.
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            // All three permissions are needed, as in execute
            boolean permissionGranted = grantResults.length > 0;
            // An empty grantResults leaves the flag false, and any single refusal ends the loop;
            // for example {GRANTED, GRANTED, DENIED} stops at the third entry and reports
            // "Permission denied".
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
            if (permissionGranted) {
                fetchSimInfo();
            } else {
                callbackContext.error("Permission denied");
            }
        }
    }
}
