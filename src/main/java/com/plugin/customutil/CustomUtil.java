/*
 * Answers the Cordova action "coolMethod". Its first argument is a JSON string whose
 * "methodNumber" picks an action: check whether developer options are on, check for a cloned-app
 * data path, check for an install from an unknown source, or set FLAG_SECURE on the window.
 * "11111" runs three checks in a fixed order and returns the first hit. A check that fires replies
 * "<code>true". The two install-source checks share getInstallerPackageName, and an empty or null
 * installer name counts as an unknown source.
 */
package com.plugin.customutil;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomUtil extends CordovaPlugin {

    private static final String GOOGLE_PLAY = "com.android.vending";
    private static final int PACKAGE_COUNT = 3;
    private static final String DETECT_ID_999 = "999";
    private static final char DOT = '.';

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            // The argument must parse as JSON, or a JSONException leaves execute; String.valueOf
            // lets both the number 101 and the string "101" match below.
            JSONObject options=new JSONObject(args.getString(0));
            String methodNumber =String.valueOf(options.get("methodNumber"));
            this.coolMethod(args.getString(0), callbackContext, methodNumber);
            return true;
        }
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext,String methodNumber) {
        if (message != null && message.length() > 0) {
          

 if(methodNumber.equals("101")){
        if (isDevMode()) {
   	        callbackContext.success("101true");
        }
  }else if(methodNumber.equals("102")) {
           if (checkAppCloning()) {
   	        callbackContext.success("102true");
        }
  }else if(methodNumber.equals("103")){
          if (isInstallViaUnknownSource(cordova.getContext())) {   
	         callbackContext.success("103true");
           }
   }else if(methodNumber.equals("104")){
         enableTapJackingProtection();
   }else if(methodNumber.equals("11111")){
        callbackContext.success(checkAllSecurity());
  }


	// Reached after every branch, including unknown method numbers and checks that did not fire;
	// those get the reply "false".
	callbackContext.success("false");
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }



 boolean isDevMode() {
        // Reads the global DEVELOPMENT_SETTINGS_ENABLED value; a missing setting defaults to 0 and
        // counts as off.
        return Settings.Secure.getInt(cordova.getActivity().getApplicationContext().getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

  /*
        FUNC_CHECK_CLONE_APP
    */
    private boolean checkAppCloning() {
        String filesDirPath = cordova.getActivity().getFilesDir().getPath();
        // Any "999" in the files path counts as cloned; otherwise the path needs more than
        // PACKAGE_COUNT dots, so "/data/user/0/com.example.app/files", with 2 dots, gives false.
        if (filesDirPath.contains(DETECT_ID_999)){
            return true;
        } else {
            int count = getDotCount(filesDirPath);
            if (count > PACKAGE_COUNT) {
                return true;
            } else {
                return false;
            }
        }
    }

    private int getDotCount(String path) {
        int count = 0;
        // Counting stops once it passes PACKAGE_COUNT, so the result is at most 4, which is enough
        // for the greater-than test in checkAppCloning.
        for (int i = 0; i < path.length() && count <= PACKAGE_COUNT; i++) {
            if (path.charAt(i) == DOT) {
                count++;
            }
        }
        return count;
    }

    /*FOR METHOD 11111*/
    public String checkAllSecurity() {
    	// The first hit wins in the order developer mode, unknown source, cloning, so a sideloaded
    	// device with developer options on reports only "101true".
    	if (isDevMode()) {
   	        return "101true";
        } else if (isInstallViaUnknownSource(cordova.getContext())) {  
	         return "103true";
        } else if (checkAppCloning()) {
   	        return "102true";
        } else {
            return "false";
    	}
    }

     private void enableTapJackingProtection(){
      // window flags have to be changed on the UI thread
     cordova.getActivity().runOnUiThread(new Runnable() {
   	  @Override
   	  public void run() {
          // Passing FLAG_SECURE as both value and mask sets that bit alone and leaves the window's
          // other flags unchanged.
          cordova.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
   	  }
   	});
    }

    public static boolean isInstalledViaGooglePlay(final Context context) {
        return isInstalledVia(context, GOOGLE_PLAY);
    }

   public static boolean isInstalledVia(final Context context, final String installer) {
    	final String packageName = getInstallerPackageName(context);
        // Exact match: a null installer name never equals the given installer, so the result is
        // false.
        return installer.equals(packageName);
   }

   public static boolean isInstallViaUnknownSource(final Context context) {
    	final String packageName = getInstallerPackageName(context);
    	// Both a null name and "" count as unknown source, and "" is also what a
    	// NameNotFoundException yields.
    	return TextUtils.isEmpty(packageName);
   }

    // Returns the name of the installer (app package) that installed the package with name packageName.
    // Side loaded app installer name will be null.
   private static String getInstallerPackageName(final Context context) {
        try {
            String packageName = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();
            // From API R the name comes from InstallSourceInfo; if that is null, the code falls
            // back to the older getInstallerPackageName call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
                if (installSourceInfo != null) {
                    return installSourceInfo.getInstallingPackageName();
                }
            }
            return packageManager.getInstallerPackageName(packageName);
            } catch (final PackageManager.NameNotFoundException e) {
                return "";
            }
        }
   		
   		private void killProcess() {
        cordova.getActivity().finish();
      }
  }
