/*
 * Covers how MainActivity routes and shows pages: which links stay in the main view, open in the
 * document viewer or leave the app, how pop-up windows are handled, the viewer's progress, title
 * and close button, printing, the offline overlay with retry, and the three ways the splash ends.
 * Two custom shadows make printing observable: PrintingWebView gives each view a print adapter
 * that remembers its WebView, and RecordingPrintManager keeps the last job name and adapter.
 * Together they let assertPrinted tell which view was printed under which title.
 */
package com.brivirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Both shadows apply to every test here; the print assertions depend on them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NavigationTest.PrintingWebView.class, NavigationTest.RecordingPrintManager.class})
public class NavigationTest {
   private static WebViewClient client(WebView view) {
      return shadowOf(view).getWebViewClient();
   }

   private static WebChromeClient chrome(WebView view) {
      return shadowOf(view).getWebChromeClient();
   }

   // Only getTitle is overridden, so onPageFinished can be given a view whose title the test
   // chooses.
   private static WebView titled(MainActivity activity, String title) {
      return new WebView(activity) {
         @Override
         public String getTitle() {
            return title;
         }
      };
   }

   private static void assertOpenedOutside(MainActivity activity, String url) {
      // getNextStartedActivity takes the launch off the queue, so successive calls check launches
      // in order.
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals(url, intent.getDataString());
   }

   @Test
   public void mainViewLinksStayOnOwnHostsAndLeaveOtherwise() {
      MainActivity activity = Device.launch(true);
      WebView view = activity.webView;
      // A subdomain of the app's domain stays in the view (false lets the WebView load it) and
      // starts nothing.
      assertFalse(client(view).shouldOverrideUrlLoading(view, Device.request("https://www.demoapp.example/clients", true)));
      assertNull(shadowOf(activity).getNextStartedActivity());
      // Other hosts and non-web schemes are claimed with true and opened outside.
      assertTrue(client(view).shouldOverrideUrlLoading(view, Device.request("https://other.example/", true)));
      assertOpenedOutside(activity, "https://other.example/");
      assertTrue(client(view).shouldOverrideUrlLoading(view, Device.request("mailto:contact@demoapp.example", true)));
      assertOpenedOutside(activity, "mailto:contact@demoapp.example");

      // A finished page gets script that refers to AndroidAppBridge.printPage, and the top
      // progress bar is hidden.
      client(view).onPageFinished(view, MainActivity.START_URL);
      assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("AndroidAppBridge.printPage"));
      assertEquals(View.GONE, activity.topProgressBar.getVisibility());
   }

   @Test
   public void hostAndSchemeRules() {
      // Matching ignores case and takes the bare domain or any subdomain, but not a name that
      // merely ends in the same letters or that starts with the domain; null is rejected.
      assertTrue(MainActivity.isAllowedHost("APP.demoapp.example"));
      assertTrue(MainActivity.isAllowedHost("demoapp.example"));
      assertTrue(MainActivity.isAllowedHost("files.eu.demoapp.example"));
      assertFalse(MainActivity.isAllowedHost("evildemoapp.example"));
      assertFalse(MainActivity.isAllowedHost("demoapp.example.evil.example"));
      assertFalse(MainActivity.isAllowedHost(null));

      MainActivity activity = Device.launch(true);
      // The scheme check ignores case as well: HTTPS on an allowed host is not routed away.
      assertFalse(activity.routeUrl(Uri.parse("HTTPS://app.demoapp.example/a"), false));
      assertTrue(activity.routeUrl(Uri.parse("tel:+33100000000"), false));
      assertOpenedOutside(activity, "tel:+33100000000");
      // A host that only starts with the app's host leaves the app.
      assertTrue(activity.routeUrl(Uri.parse("http://app.demoapp.example.evil.example/"), false));
      assertOpenedOutside(activity, "http://app.demoapp.example.evil.example/");
   }

   private static WebView openPopUp(MainActivity activity) {
      // As WebView does for a new window, the transport travels in a message on the main looper. A
      // true return means the activity took the window, and the pop-up view it made is read back
      // from the transport.
      WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
      Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
      assertTrue(chrome(activity.webView).onCreateWindow(activity.webView, false, true, message));
      return transport.getWebView();
   }

   @Test
   public void popUpsRouteTheirFirstNavigationAndAreDestroyed() {
      MainActivity activity = Device.launch(true);
      WebView documentView = Device.documentView(activity);
      // /document/42, a .PDF file in upper case, /rapport-mensuel and /clients/export open the
      // viewer; /clients goes to the main view; another host leaves the app.
      String[][] cases = {
         {"https://app.demoapp.example/document/42", "document"},
         {"https://demoapp.example/files/facture.PDF", "document"},
         {"https://app.demoapp.example/rapport-mensuel", "document"},
         {"https://app.demoapp.example/clients/export", "document"},
         {"https://app.demoapp.example/clients", "main"},
         {"https://other.example/page", "outside"},
      };
      for (String[] c : cases) {
         // Reset each round so that a main or outside row cannot pass on a viewer left open by the
         // previous row.
         activity.documentOverlay.setVisibility(View.GONE);
         WebView popUp = openPopUp(activity);
         // Whatever the target, the pop-up claims its first navigation and is destroyed.
         assertTrue(client(popUp).shouldOverrideUrlLoading(popUp, Device.request(c[0], true)));
         assertTrue(shadowOf(popUp).wasDestroyCalled());
         switch (c[1]) {
            case "document":
               assertEquals(View.VISIBLE, activity.documentOverlay.getVisibility());
               assertEquals(View.VISIBLE, activity.docProgressBar.getVisibility());
               // The viewer's title reads Document until the page reports its own.
               assertEquals("Document", activity.docTitle.getText().toString());
               assertEquals(c[0], shadowOf(documentView).getLastLoadedUrl());
               break;
            case "main":
               assertEquals(View.GONE, activity.documentOverlay.getVisibility());
               assertEquals(c[0], shadowOf(activity.webView).getLastLoadedUrl());
               break;
            default:
               assertOpenedOutside(activity, c[0]);
         }
      }
   }

   @Test
   public void documentViewerShowsProgressTitleLinksAndCloses() {
      MainActivity activity = Device.launch(true);
      WebView documentView = Device.documentView(activity);
      activity.routeUrl(Uri.parse("https://app.demoapp.example/document/7"), true);
      // Progress below 100 shows the viewer's bar, and 100 hides it.
      chrome(documentView).onProgressChanged(documentView, 40);
      assertEquals(View.VISIBLE, activity.docProgressBar.getVisibility());
      chrome(documentView).onProgressChanged(documentView, 100);
      assertEquals(View.GONE, activity.docProgressBar.getVisibility());

      // A page start shows the bar again; the finish hides it and takes the view's title.
      client(documentView).onPageStarted(documentView, "https://app.demoapp.example/document/7", null);
      assertEquals(View.VISIBLE, activity.docProgressBar.getVisibility());
      client(documentView).onPageFinished(titled(activity, "Facture 7"), "https://app.demoapp.example/document/7");
      assertEquals(View.GONE, activity.docProgressBar.getVisibility());
      assertEquals("Facture 7", activity.docTitle.getText().toString());

      // Inside the viewer, app hosts load in place and everything else leaves through ACTION_VIEW.
      assertFalse(client(documentView).shouldOverrideUrlLoading(documentView, Device.request("https://demoapp.example/document/8", true)));
      assertTrue(client(documentView).shouldOverrideUrlLoading(documentView, Device.request("https://other.example/doc", true)));
      assertOpenedOutside(activity, "https://other.example/doc");
      assertTrue(client(documentView).shouldOverrideUrlLoading(documentView, Device.request("mailto:a@b.example", true)));
      assertOpenedOutside(activity, "mailto:a@b.example");

      // Closing hides the overlay and loads about:blank, so the last document does not stay
      // loaded.
      activity.findViewById(R.id.closeDocumentButton).performClick();
      assertEquals(View.GONE, activity.documentOverlay.getVisibility());
      assertEquals("about:blank", shadowOf(documentView).getLastLoadedUrl());
   }

   @Test
   public void documentTitleFallsBackForBlankOrUrlTitles() {
      MainActivity activity = Device.launch(true);
      WebViewClient documentClient = client(Device.documentView(activity));
      // An empty title, one made of a space and a no-break space, a URL and null all fall back to
      // R.string.document_title.
      for (String title : new String[] {"", " \u00a0", "https://app.demoapp.example/document/7", null}) {
         // Set before each round, so the check proves the title was replaced rather than left as
         // it was.
         activity.docTitle.setText("Facture 7");
         documentClient.onPageFinished(titled(activity, title), "https://app.demoapp.example/document/7");
         assertEquals(activity.getString(R.string.document_title), activity.docTitle.getText().toString());
      }
   }

   /** Records what reaches the print service. */
   @Implements(PrintManager.class)
   public static class RecordingPrintManager {
      /**
       * Static so tests read them without reaching the shadow instance; each print call overwrites
       * both.
       */
      static String jobName;
      static PrintDocumentAdapter adapter;

      @Implementation
      protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
         jobName = printJobName;
         adapter = documentAdapter;
         // The tests only look at the name and the adapter, so no job is needed.
         return null;
      }
   }

   /** A WebView whose print adapter tells which view it prints. */
   @Implements(WebView.class)
   public static class PrintingWebView extends ShadowWebView {
      /**
       * The WebView this shadow belongs to, which the adapter carries.
       */
      @RealObject WebView realView;

      @Implementation
      protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
         return new ViewAdapter(realView);
      }
   }

   static final class ViewAdapter extends PrintDocumentAdapter {
      final WebView view;

      ViewAdapter(WebView view) {
         this.view = view;
      }

      @Override
      public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal, LayoutResultCallback callback, android.os.Bundle extras) {
      }

      @Override
      public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
      }
   }

   private static void assertPrinted(String title, WebView view) {
      assertEquals(title, RecordingPrintManager.jobName);
      // assertSame ties the job to the exact WebView whose adapter was printed.
      assertSame(view, ((ViewAdapter) RecordingPrintManager.adapter).view);
   }

   @Test
   public void printsTheShownViewUnderItsTitle() {
      MainActivity activity = Device.launch(true);
      MainActivity.AndroidAppBridge bridge = (MainActivity.AndroidAppBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidAppBridge");
      // With no document open the main view prints: null gives the bare app title, and a blank
      // title gives the app title followed by Document.
      bridge.printPage(null);
      assertPrinted("DEMO APP", activity.webView);
      bridge.printPage(" ");
      assertPrinted("DEMO APP Document", activity.webView);

      // Once the viewer is open, both its print button and the bridge print the document view: the
      // button uses the viewer's title, the bridge the name passed in.
      activity.routeUrl(Uri.parse("https://app.demoapp.example/document/7"), true);
      activity.docTitle.setText("Facture 7");
      activity.findViewById(R.id.printDocumentButton).performClick();
      assertPrinted("Facture 7", Device.documentView(activity));
      bridge.printPage("Relevé");
      assertPrinted("Relevé", Device.documentView(activity));
   }

   // A failed name lookup, as when the host cannot be reached.
   private static WebResourceError error() {
      return new WebResourceError() {
         public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
         public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
      };
   }

   @Test
   public void offlineOverlayShowsOnMainFrameErrorsAndRetries() {
      MainActivity activity = Device.launch(true);
      WebView view = activity.webView;
      client(view).onPageStarted(view, MainActivity.START_URL, null);
      // An error on a subresource leaves the overlay hidden and the load still shown in progress.
      client(view).onReceivedError(view, Device.request("https://app.demoapp.example/logo.png", false), error());
      assertEquals(View.GONE, activity.offlineOverlay.getVisibility());
      assertEquals(View.VISIBLE, activity.topProgressBar.getVisibility());

      // A main-frame error shows the offline overlay once the page finishes, with the bar and the
      // splash hidden.
      client(view).onReceivedError(view, Device.request(MainActivity.START_URL, true), error());
      client(view).onPageFinished(view, MainActivity.START_URL);
      Device.idle(500);
      assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());
      assertEquals(View.GONE, activity.topProgressBar.getVisibility());
      assertEquals(View.GONE, activity.splashOverlay.getVisibility());

      // Retry while offline keeps the overlay, shows the no_network toast and does not reload.
      Device.online(false);
      activity.findViewById(R.id.retryButton).performClick();
      assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());
      assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
      assertEquals(0, shadowOf(view).getReloadInvocations());

      // Back online, retry hides the overlay, shows the bar and reloads exactly once.
      Device.online(true);
      activity.findViewById(R.id.retryButton).performClick();
      assertEquals(View.GONE, activity.offlineOverlay.getVisibility());
      assertEquals(View.VISIBLE, activity.topProgressBar.getVisibility());
      assertEquals(1, shadowOf(view).getReloadInvocations());
   }

   @Test
   public void retryAfterAnOfflineStartLoadsTheStartPage() {
      // After an offline launch the view has loaded nothing, and retry loads START_URL instead of
      // reloading.
      MainActivity activity = Device.launch(false);
      Device.online(true);
      activity.findViewById(R.id.retryButton).performClick();
      assertEquals(View.GONE, activity.offlineOverlay.getVisibility());
      assertEquals(MainActivity.START_URL, shadowOf(activity.webView).getLastLoadedUrl());
   }

   @Test
   public void splashEndsByProgressPageFinishOrTimer() {
      // Progress 84 keeps the splash, while 85 ends it once half a second of looper time has
      // passed.
      MainActivity byProgress = Device.launch(true);
      chrome(byProgress.webView).onProgressChanged(byProgress.webView, 84);
      Device.idle(500);
      assertEquals(View.VISIBLE, byProgress.splashOverlay.getVisibility());
      chrome(byProgress.webView).onProgressChanged(byProgress.webView, 85);
      Device.idle(500);
      assertEquals(View.GONE, byProgress.splashOverlay.getVisibility());

      MainActivity byFinish = Device.launch(true);
      client(byFinish.webView).onPageFinished(byFinish.webView, MainActivity.START_URL);
      Device.idle(500);
      assertEquals(View.GONE, byFinish.splashOverlay.getVisibility());

      // With neither progress nor a finish, the splash is still up after 4.5 s and gone by 5.5 s.
      MainActivity byTimer = Device.launch(true);
      Device.idle(4500);
      assertEquals(View.VISIBLE, byTimer.splashOverlay.getVisibility());
      Device.idle(1000);
      assertEquals(View.GONE, byTimer.splashOverlay.getVisibility());
   }
}
