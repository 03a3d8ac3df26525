/*
 * Sets Robolectric's shadows so the plugins see the wanted phone: each SIM goes into the
 * subscription list, the SIM state of its slot and its own telephony manager for the line number.
 */
package com.melralix.bnk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone that the app runs on, set on Robolectric: its SIM cards, the permission
 * dialog, the developer-options setting, the installing package and the app's data folder.
 */
public final class Phone {
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS};

    private Phone() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts in the active SIM cards, each "slot,SIM state,ICCID,carrier name,line number". */
    public static void setSims(String... sims) {
        TelephonyManager telephonyManager = app().getSystemService(TelephonyManager.class);
        List<SubscriptionInfo> infos = new ArrayList<>();
        for (String sim : sims) {
            String[] field = sim.split(",", -1);
            int slot = Integer.parseInt(field[0]);
            int subscriptionId = slot + 1;
            infos.add(SubscriptionInfoBuilder.newBuilder().setId(subscriptionId).setSimSlotIndex(slot)
                    .setIccId(field[2]).setCarrierName(field[3]).buildSubscriptionInfo());
            shadowOf(telephonyManager).setSimState(slot, Integer.parseInt(field[1]));
            TelephonyManager line = Shadow.newInstanceOf(TelephonyManager.class);
            shadowOf(line).setLine1Number(field[4]);
            shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(subscriptionId, line);
        }
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(infos);
    }

    /** The three permissions that the plugins ask for, held as if allowed earlier. */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    /** Answers the last permission dialog that the activity opened; allow grants what it asked for. */
    public static void answerPermissionDialog(Activity activity, boolean allow) {
        answerPermissionDialog(activity, allow ? shadowOf(activity).getLastRequestedPermission().requestedPermissions : new String[0]);
    }

    /** Answers the last permission dialog that the activity opened, granting only the given permissions. */
    public static void answerPermissionDialog(Activity activity, String... allowed) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(allowed).contains(request.requestedPermissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The grant is recorded on the application here, because dispatching the result alone
        // leaves nothing held in Robolectric, unlike a phone, where the system records it.
        shadowOf(app()).grantPermissions(allowed);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    /** Written where CustomUtil reads it: a phone moves this Secure key to Global, Robolectric doesn't. */
    public static void setDeveloperOptions(boolean on) {
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, on ? 1 : 0);
    }

    /** The package that installed the app; null for none. */
    public static void setInstaller(String installer) {
        shadowOf(app().getPackageManager()).setInstallSourceInfo(app().getPackageName(), installer, installer);
    }

    /** Set before the activity starts, which shares the app's context and its files folder. */
    public static void setDataFolder(String path) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(app().getBaseContext(), "mPackageInfo"), "mDataDirFile", new File(path));
        // mFilesDir caches the files folder; clearing it makes the next getFilesDir rebuild it
        // under the new data folder.
        ReflectionHelpers.setField(app().getBaseContext(), "mFilesDir", null);
    }
}
