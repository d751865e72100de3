/*
 * Checks the state MainActivity starts in. Online, it loads the start URL with the app's suffix
 * added to the user agent, shows the splash and hides the offline and document overlays. Offline,
 * it shows the offline overlay and loads nothing.
 */
package com.brivirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
   @Test
   public void startsOnTheWebAppOrOffline() {
      MainActivity online = Device.launch(true);
      assertEquals("https://app.demoapp.example/", shadowOf(online.webView).getLastLoadedUrl());
      assertTrue(online.webView.getSettings().getUserAgentString().endsWith(" DemoAppAndroid/2.0"));
      assertEquals(View.VISIBLE, online.splashOverlay.getVisibility());
      assertEquals(View.GONE, online.offlineOverlay.getVisibility());
      assertEquals(View.GONE, online.documentOverlay.getVisibility());

      MainActivity offline = Device.launch(false);
      assertEquals(View.VISIBLE, offline.offlineOverlay.getVisibility());
      assertNull(shadowOf(offline.webView).getLastLoadedUrl());
   }
}
