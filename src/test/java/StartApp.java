/*
 * The start command's example (mvn -B test -Dtest=StartApp, add -Doffline=true to start with no
 * network): does the host's part, building MainActivity under Robolectric, and prints what the app
 * then shows. Its name keeps the plain test run from picking it up.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.webkit.WebView;

import com.brivirel.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
   @Test
   public void start() {
      // The device: online with Internet access, or with no active network
      ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
      shadowOf(connectivity).setDefaultNetworkActive(!Boolean.getBoolean("offline"));
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      WebView webView = activity.webView;
      System.out.println("Main web view loads: " + shadowOf(webView).getLastLoadedUrl());
      System.out.println("User agent: " + webView.getSettings().getUserAgentString());
      System.out.println("Splash overlay visible: " + (activity.splashOverlay.getVisibility() == View.VISIBLE));
      System.out.println("Offline overlay visible: " + (activity.offlineOverlay.getVisibility() == View.VISIBLE));
      System.out.println("Document overlay visible: " + (activity.documentOverlay.getVisibility() == View.VISIBLE));
   }
}
