/*
 * Exercises MainActivity's file handling end to end. The tests cover WebView downloads through
 * DownloadManager, exports from the page bridge or DownloadSnackbarTask into MediaStore Downloads
 * (or into the cache behind a FileProvider on API 28), the file chooser with its optional camera
 * capture, and camera and microphone requests from the page. Results are read back from shadows:
 * queued download requests, content-resolver rows, started intents and toasts. Helpers search the
 * view tree for snackbar text, read the newest Downloads row, and build the chooser parameters,
 * callback and permission request a page would supply.
 */
package com.brivirel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.webview.DownloadSnackbarTask;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
   @Before
   public void forgetFileProviderRoots() {
      // FileProvider keeps the roots it resolved in a static cache, and each test has its own cache dir
      ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
   }

   // Downloads

   @Test
   public void downloadsAreEnqueuedFromEitherViewAndBlobsLeftToThePage() {
      MainActivity activity = Device.launch(true);
      String url = "https://app.demoapp.example/files/releve.pdf";
      CookieManager.getInstance().setCookie(url, "sid=42");
      // The cookie stored for the URL must come back as a Cookie header next to the user agent the
      // page passed.
      shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "UA/1", "attachment; filename=\"releve.pdf\"", "application/pdf", 10);
      ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
      assertEquals(1, downloads.getRequestCount());
      ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
      assertEquals("releve.pdf", request.getTitle());
      assertEquals("application/pdf", request.getMimeType());
      assertTrue(request.getRequestHeaders().contains(new android.util.Pair<>("User-Agent", "UA/1")));
      assertTrue(request.getRequestHeaders().contains(new android.util.Pair<>("Cookie", "sid=42")));
      // The destination is the public Download folder, under the same name as the title.
      assertTrue(request.getDestination().getPath().endsWith("/Download/releve.pdf"));
      assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

      // The document view has its own listener, which enqueues in the same way, here for a file on
      // the bare domain.
      shadowOf(Device.documentView(activity)).getDownloadListener().onDownloadStart("https://demoapp.example/a.csv", "UA/1", null, "text/csv", 3);
      assertEquals(2, downloads.getRequestCount());
      // blob: and data: URLs are neither enqueued nor opened outside, so the count stays at 2 and
      // no activity starts.
      shadowOf(Device.documentView(activity)).getDownloadListener().onDownloadStart("blob:https://app.demoapp.example/1", "UA/1", null, "text/csv", 3);
      shadowOf(activity.webView).getDownloadListener().onDownloadStart("data:text/csv;base64,YQ==", "UA/1", null, "text/csv", 3);
      assertEquals(2, downloads.getRequestCount());
      assertNull(shadowOf(activity).getNextStartedActivity());

      // DownloadManager takes only http and https: any other URL opens outside
      shadowOf(activity.webView).getDownloadListener().onDownloadStart("ftp://demoapp.example/a.csv", "UA/1", null, "text/csv", 3);
      assertEquals(2, downloads.getRequestCount());
      // The URL is opened outside unchanged, as the intent's data.
      assertEquals("ftp://demoapp.example/a.csv", shadowOf(activity).getNextStartedActivity().getDataString());
   }

   // Exports

   private static TextView findText(View view, String prefix) {
      // Depth-first search: the view is checked before its children, and children in index order,
      // so the first match in tree order wins. Returns null when nothing in the subtree matches.
      if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
         return (TextView) view;
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /** The newest file in MediaStore Downloads: its URI, name, type, pending flag and content. */
   private static String[] lastDownload(MainActivity activity) throws Exception {
      // IS_PENDING is read as a string so that "0" can be compared in the same array as the other
      // values.
      String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING};
      // Sorting by _id descending puts the latest insert first; moveToFirst fails the test when
      // Downloads is empty.
      try (Cursor cursor = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, columns, null, null, "_id DESC")) {
         assertTrue(cursor.moveToFirst());
         Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(0));
         return new String[] {uri.toString(), cursor.getString(1), cursor.getString(2), cursor.getString(3), read(activity, uri)};
      }
   }

   private static String read(MainActivity activity, Uri uri) throws Exception {
      try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   private static Intent initialIntent(Intent chooser) {
      // The chooser's initial intents hold the extra action offered beside its main intent. Only
      // the first is returned, and null when there are none.
      Object[] intents = (Object[]) chooser.getExtras().get(Intent.EXTRA_INITIAL_INTENTS);
      return intents == null ? null : (Intent) intents[0];
   }

   @Test
   public void bridgeExportIsSavedAndOffersToOpenIt() throws Exception {
      MainActivity activity = Device.launch(true);
      // The object the activity registered under the JavaScript name AndroidAppBridge, the one
      // page scripts call.
      MainActivity.AndroidAppBridge bridge = (MainActivity.AndroidAppBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidAppBridge");
      // The space in the name must become an underscore, and the empty type argument leaves the
      // type to come from the data URL.
      bridge.saveBase64File("data:text/csv;base64,YSxiCjEsMgo=", "clients 2026.csv", "");
      TextView message = null;
      // The save does not finish within the call, so the loop alternates real sleeps with
      // main-looper time until the snackbar text shows up. It gives up after 200 rounds and leaves
      // message null.
      for (int i = 0; i < 200 && message == null; i++) {
         Thread.sleep(10);
         Device.idle(10);
         message = findText(activity.getWindow().getDecorView(), "Fichier enregistré");
      }
      assertEquals("Fichier enregistré : clients_2026.csv", message.getText().toString());
      String[] saved = lastDownload(activity);
      // Columns 2 to 4: type text/csv, a pending flag of 0, and the decoded content.
      assertArrayEquals(new String[] {"text/csv", "0", "a,b\n1,2\n"}, Arrays.copyOfRange(saved, 2, 5));
      // The first insert already carries the cleaned name, not only the snackbar text.
      ContentValues inserted = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
      assertEquals("clients_2026.csv", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

      // The snackbar's Ouvrir action starts a chooser whose main intent sends the file and whose
      // initial intent views it with its type.
      findText(activity.getWindow().getDecorView(), "Ouvrir").performClick();
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals(Uri.parse(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
      Intent view = initialIntent(chooser);
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(Uri.parse(saved[0]), view.getData());
      assertEquals("text/csv", view.getType());
   }

   @Test
   public void exportPayloadsAndTheirTypes() throws Exception {
      MainActivity activity = Device.launch(true);
      // Row by row: a given type wins over the data URL's; with none given, an empty data-URL type
      // and a data URL without the base64 marker both end as application/json. A bare payload
      // keeps the given type without its parameters. In every row the payload decodes to {}.
      String[][] cases = {
         // given type, payload, saved type
         {"application/json", "data:text/plain;base64,e30=", "application/json"},
         {"", "data:;base64,e30=", "application/json"},
         {"", "data:application/json,e30=", "application/json"},
         {"text/plain; charset=utf-8", "e30=", "text/plain"},
      };
      for (String[] c : cases) {
         // run is called on the test thread, so the row exists by the time lastDownload reads it.
         new DownloadSnackbarTask(c[0], c[1], activity, "data.json").run();
         String[] saved = lastDownload(activity);
         assertEquals(c[2], saved[2]);
         assertEquals("{}", saved[4]);
      }

      // A payload that fails to decode gives only the failure toast.
      new DownloadSnackbarTask("text/csv", "data:text/csv;base64,=YQ", activity, "x.csv").run();
      assertEquals("Impossible d'exporter le fichier.", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void exportBeforeApi29GoesToTheCacheThroughTheFileProvider() throws Exception {
      MainActivity activity = Device.launch(true);
      // API 28 selects the pre-MediaStore path; the finally restores 35 even if the save throws.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
      try {
         activity.saveExportFile("a,b".getBytes("UTF-8"), "../clients.csv", "text/csv");
      } finally {
         ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
      }
      // The name's slash is replaced, so ../clients.csv is stored inside exports as
      // .._clients.csv.
      assertTrue(new File(activity.getCacheDir(), "exports/.._clients.csv").isFile());
      Device.idle(10);
      findText(activity.getWindow().getDecorView(), "Ouvrir").performClick();
      Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
      // The shared URI uses the app's FileProvider authority, and reading it back returns the
      // bytes written.
      assertEquals("com.brivirel.app.fileprovider", uri.getAuthority());
      assertEquals("a,b", read(activity, uri));
   }

   // File chooser

   private static WebChromeClient.FileChooserParams params(int mode, String... acceptTypes) {
      // Only the mode and the accept types vary. createIntent returns null, so the chooser the
      // tests inspect is built by the activity.
      return new WebChromeClient.FileChooserParams() {
         public int getMode() { return mode; }
         public String[] getAcceptTypes() { return acceptTypes; }
         public boolean isCaptureEnabled() { return false; }
         public CharSequence getTitle() { return null; }
         public String getFilenameHint() { return null; }
         public Intent createIntent() { return null; }
      };
   }

   /**
    * Keeps every value delivered, null included, so a test can check how often a callback was
    * answered and with what.
    */
   private static final class Answer implements ValueCallback<Uri[]> {
      final List<Uri[]> values = new ArrayList<>();

      @Override
      public void onReceiveValue(Uri[] value) {
         values.add(value);
      }
   }

   private static Intent choose(MainActivity activity, Answer answer, WebChromeClient.FileChooserParams params) {
      WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
      // onShowFileChooser must claim the request by returning true and start the chooser for a
      // result; the chooser intent is returned.
      assertTrue(chrome.onShowFileChooser(activity.webView, answer, params));
      return shadowOf(activity).getNextStartedActivityForResult().intent;
   }

   @Test
   public void fileChooserDeliversPickedFilesOrThePhoto() {
      MainActivity activity = Device.launch(true);
      // With a camera present, the chooser must also offer a capture intent.
      shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
      Answer first = new Answer();
      Intent chooser = choose(activity, first, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*"));
      Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
      assertEquals("image/*", content.getType());
      assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
      Intent capture = initialIntent(chooser);
      assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
      Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
      // The capture writes to a FileProvider URI made before the chooser starts.
      assertEquals("com.brivirel.app.fileprovider", photo.getAuthority());

      // A second chooser answers the first one's callback with null
      Answer second = new Answer();
      chooser = choose(activity, second, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*"));
      assertEquals(1, first.values.size());
      assertNull(first.values.get(0));
      Uri a = Uri.parse("content://media/1");
      Uri b = Uri.parse("content://media/2");
      Intent picked = new Intent();
      // Several picks come back as ClipData, and both items reach the callback in order.
      picked.setClipData(new ClipData("files", new String[] {"image/*"}, new ClipData.Item(a)));
      picked.getClipData().addItem(new ClipData.Item(b));
      shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
      assertArrayEquals(new Uri[] {a, b}, second.values.get(0));

      Answer one = new Answer();
      chooser = choose(activity, one, params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
      // A single pick comes back as the result intent's data.
      shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));
      assertArrayEquals(new Uri[] {a}, one.values.get(0));

      Answer camera = new Answer();
      chooser = choose(activity, camera, params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
      photo = (initialIntent(chooser)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
      // RESULT_OK with no data is answered with the photo URI prepared for this chooser.
      shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
      assertArrayEquals(new Uri[] {photo}, camera.values.get(0));

      Answer cancelled = new Answer();
      chooser = choose(activity, cancelled, params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
      shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
      // A cancel answers null and leaves pendingUri null.
      assertNull(cancelled.values.get(0));
      assertNull(activity.pendingUri);
   }

   @Test
   public void acceptTypesSetTheChooserTypeAndCamera() {
      MainActivity activity = Device.launch(true);
      shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
      Object[][] cases = {
         // accept types, chooser type, extra MIME types, camera offered
         {new String[] {""}, "*/*", null, true},
         {null, "*/*", null, true},
         {new String[] {"application/pdf"}, "application/pdf", null, false},
         {new String[] {".pdf"}, "*/*", null, false},
         {new String[] {"*/*"}, "*/*", null, true},
         {new String[] {"application/pdf", " ", "image/png"}, "*/*", new String[] {"application/pdf", "image/png"}, true},
      };
      for (Object[] c : cases) {
         Intent chooser = choose(activity, new Answer(), params(WebChromeClient.FileChooserParams.MODE_OPEN, (String[]) c[0]));
         Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
         assertEquals(c[1], content.getType());
         assertArrayEquals((String[]) c[2], content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
         // MODE_OPEN never asks for multiple files.
         assertFalse(content.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
         assertEquals(c[3], initialIntent(chooser) != null);
      }

      // No camera on the device: no capture intent
      shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
      assertNull(initialIntent(choose(activity, new Answer(), params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"))));
   }

   @Test
   public void chooserThatCannotStartAnswersNull() {
      MainActivity activity = Device.launch(true);
      // With checkActivities on, starting an activity that no installed app handles throws, as
      // happens here for the chooser.
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
      Answer answer = new Answer();
      assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, answer, params(WebChromeClient.FileChooserParams.MODE_OPEN, "text/csv")));
      // The failure is still answered: the callback gets null, the stored callback is cleared and
      // a toast says why.
      assertNull(answer.values.get(0));
      assertNull(activity.filePathCallback);
      assertEquals("Impossible d'ouvrir le sélecteur de fichiers.", ShadowToast.getTextOfLatestToast());
   }

   // Web permissions

   private static final class PageRequest extends PermissionRequest {
      final String[] resources;
      String[] granted;
      boolean denied;

      PageRequest(String... resources) {
         this.resources = resources;
      }

      public Uri getOrigin() { return Uri.parse("https://app.demoapp.example/"); }
      public String[] getResources() { return resources; }
      public void grant(String[] resources) { granted = resources; }
      public void deny() { denied = true; }
   }

   @Test
   public void pagePermissionsAreGrantedWhenHeldElseAskedFor() {
      MainActivity activity = Device.launch(true);
      WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
      String[] both = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
      // With both permissions held, the request is granted in full and nothing is asked of the
      // user.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
      PageRequest held = new PageRequest(both);
      chrome.onPermissionRequest(held);
      assertArrayEquals(both, held.granted);
      assertNull(shadowOf(activity).getLastRequestedPermission());

      // With RECORD_AUDIO missing, only it is asked for and the page's request waits ungranted.
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
      for (int answer : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
         PageRequest asked = new PageRequest(both);
         chrome.onPermissionRequest(asked);
         assertNull(asked.granted);
         ShadowActivity.PermissionsRequest permissions = shadowOf(activity).getLastRequestedPermission();
         assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, permissions.requestedPermissions);
         // Feeding the answer back reaches the launcher's callback, which grants every requested
         // resource or denies, and in both cases clears pendingPermissionRequest.
         activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, new int[] {answer});
         assertEquals(answer == PackageManager.PERMISSION_GRANTED ? both : null, asked.granted);
         assertEquals(answer == PackageManager.PERMISSION_DENIED, asked.denied);
         assertNull(activity.pendingPermissionRequest);
      }
   }
}
