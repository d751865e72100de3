/*
 * Drives MainActivity's back handling and lifecycle. Back first closes an open document overlay,
 * then calls goBack while the main view can go back, and only then shows a toast asking for a
 * second press, finishing on a quick second press. The second test checks that pause and resume
 * reach the main WebView and that a recreated activity loads the URL its predecessor showed.
 */
package com.brivirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackAndLifecycleTest {
   @Test
   public void backClosesTheViewerGoesBackThenExitsOnASecondPress() {
      MainActivity activity = Device.launch(true);
      activity.routeUrl(Uri.parse("https://app.demoapp.example/document/7"), true);
      // With a document open, the first press only closes the viewer.
      activity.getOnBackPressedDispatcher().onBackPressed();
      assertEquals(View.GONE, activity.documentOverlay.getVisibility());

      shadowOf(activity.webView).setCanGoBack(true);
      activity.getOnBackPressedDispatcher().onBackPressed();
      assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
      assertNull(ShadowToast.getTextOfLatestToast());

      shadowOf(activity.webView).setCanGoBack(false);
      activity.getOnBackPressedDispatcher().onBackPressed();
      assertEquals("Appuyez encore une fois pour quitter.", ShadowToast.getTextOfLatestToast());
      assertFalse(activity.isFinishing());
      // A press more than two seconds after the first counts as a first press again
      activity.setLastBackPressTime(System.currentTimeMillis() - 2500);
      activity.getOnBackPressedDispatcher().onBackPressed();
      // This press counts as a new first press: it only shows the toast and opens a fresh window,
      // which the next press falls inside.
      assertFalse(activity.isFinishing());
      activity.getOnBackPressedDispatcher().onBackPressed();
      assertTrue(activity.isFinishing());
      // The presses made while canGoBack was false never went back.
      assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
   }

   @Test
   public void pausesResumesAndRestoresTheMainView() {
      Device.online(true);
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      controller.pause();
      assertTrue(shadowOf(controller.get().webView).wasOnPauseCalled());
      controller.resume();
      assertTrue(shadowOf(controller.get().webView).wasOnResumeCalled());

      // Gives the old view a current URL to save; the recreated view must both report it and have
      // loaded it.
      shadowOf(controller.get().webView).pushEntryToHistory("https://app.demoapp.example/clients");
      controller.recreate();
      MainActivity recreated = controller.get();
      assertEquals("https://app.demoapp.example/clients", recreated.webView.getUrl());
      assertEquals("https://app.demoapp.example/clients", shadowOf(recreated.webView).getLastLoadedUrl());
      // 500 ms is far below the splash timer tested in NavigationTest, so the splash has to end
      // some other way after recreation.
      Device.idle(500);
      assertEquals(View.GONE, recreated.splashOverlay.getVisibility());
   }
}
