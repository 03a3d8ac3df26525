/*
 * Starts MainActivity and checks that the PluginManager maps each service name to the expected
 * plugin class.
 */
package com.melralix.bnk;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndResolvesEachServiceOfConfigXml() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is read by reflection; it exists only once setup has run onCreate, whose loadUrl
        // initialises the web view.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        assertEquals(com.example.cordova.plugin.CustomSimPlugin.class, appView.getPluginManager().getPlugin("CustomSimPlugin").getClass());
        assertEquals(com.example.simchangedetection.SimDetection.class, appView.getPluginManager().getPlugin("SimDetection").getClass());
        assertEquals(com.plugin.customutil.CustomUtil.class, appView.getPluginManager().getPlugin("CustomUtil").getClass());
    }
}
