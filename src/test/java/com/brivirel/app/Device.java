/*
 * The activity tests share these static helpers instead of handling Robolectric shadows
 * themselves. online sets up the default network before launch builds MainActivity through the
 * full setup, so the activity sees the wanted state on its first run. idle advances the main
 * looper's clock, and request builds a GET WebResourceRequest for calling a view's client
 * directly.
 */
package com.brivirel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The host's part for the tests: the device's network, the launch, and the page's requests. */
final class Device {
   private Device() {
   }

   static void online(boolean online) {
      ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
      // Marks the default network active before attaching the internet capability to the active
      // network, and only then applies the wanted state, so the capability is set up the same way
      // online and offline.
      shadowOf(connectivity).setDefaultNetworkActive(true);
      NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
      shadowOf(connectivity).setDefaultNetworkActive(online);
   }

   static MainActivity launch(boolean online) {
      online(online);
      // setup runs create, start, postCreate, resume and visible, so the returned activity has
      // already decided whether to load its start page.
      return Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   static WebView documentView(MainActivity activity) {
      return activity.findViewById(R.id.documentWebView);
   }

   static void idle(long millis) {
      // Runs only the main-looper tasks due within the given time, which lets tests step through
      // delayed work such as the splash.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
   }

   static WebResourceRequest request(String url, boolean mainFrame) {
      // Only the URL and the main-frame flag vary: every request is a GET with a gesture, no
      // redirect and no headers.
      return new WebResourceRequest() {
         public Uri getUrl() { return Uri.parse(url); }
         public boolean isForMainFrame() { return mainFrame; }
         public boolean isRedirect() { return false; }
         public boolean hasGesture() { return true; }
         public String getMethod() { return "GET"; }
         public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
      };
   }
}
