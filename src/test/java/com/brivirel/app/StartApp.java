/*
 * The start command's example (mvn -B test -Dtest=StartApp, add -Doffline=true to start with no
 * network): does the host's part, building MainActivity under Robolectric, and prints what the app
 * then shows. Its name keeps the plain test run from picking it up.
 */
package com.brivirel.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
   @Test
   public void start() {
      MainActivity activity = Device.launch(!Boolean.getBoolean("offline"));
      WebView webView = activity.webView;
      System.out.println("Main web view loads: " + shadowOf(webView).getLastLoadedUrl());
      System.out.println("User agent: " + webView.getSettings().getUserAgentString());
      System.out.println("Splash overlay visible: " + (activity.splashOverlay.getVisibility() == View.VISIBLE));
      System.out.println("Offline overlay visible: " + (activity.offlineOverlay.getVisibility() == View.VISIBLE));
      System.out.println("Document overlay visible: " + (activity.documentOverlay.getVisibility() == View.VISIBLE));
   }
}
