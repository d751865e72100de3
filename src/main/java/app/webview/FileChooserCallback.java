/*
 * Receives activity results for the WebView. Kind 0 delivers picked or captured files to the
 * pending file-chooser callback. Any other kind answers a pending web permission request with the
 * granted flag. Both read and clear state the activity keeps between launching the request and
 * getting its result, so a result with nothing pending is ignored.
 */
package app.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.brivirel.app.MainActivity;

import java.util.ArrayList;

public final class FileChooserCallback implements ActivityResultCallback<Object> {
   public final int kind;
   public final MainActivity activity;

   public FileChooserCallback(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onActivityResult(Object value) {
      MainActivity activity = this.activity;
      switch (this.kind) {
      case 0: {
         ActivityResult result = (ActivityResult) value;
         ValueCallback callback = activity.filePathCallback;
         if (callback != null) {
            // Cleared before delivery, so a later result cannot reach the same callback twice.
            activity.filePathCallback = null;
            // Any code but RESULT_OK delivers null, and the prepared URI is dropped.
            if (result.getResultCode() != Activity.RESULT_OK) {
               callback.onReceiveValue(null);
               activity.pendingUri = null;
            } else {
               ArrayList<Uri> uris = new ArrayList<>();
               Intent data = result.getData();
               ClipData clipData;
               if (data != null) {
                  clipData = data.getClipData();
               } else {
                  clipData = null;
               }

               // Multiple selection, a single picked file, or the prepared capture target
               if (clipData != null && clipData.getItemCount() > 0) {
                  int itemCount = clipData.getItemCount();

                  for (int i = 0; i < itemCount; ++i) {
                     ClipData.Item item = clipData.getItemAt(i);
                     if (item != null) {
                        Uri itemUri = item.getUri();
                        if (itemUri != null) {
                           uris.add(itemUri);
                        }
                     }
                  }
               } else if ((data != null ? data.getData() : null) != null) {
                  Uri dataUri = data.getData();
                  if (dataUri != null) {
                     uris.add(dataUri);
                  }
               } else {
                  // With neither ClipData nor a data URI, the URI the activity stored before
                  // launching becomes the result.
                  Uri pendingUri = activity.pendingUri;
                  if (pendingUri != null) {
                     uris.add(pendingUri);
                  }
               }

               activity.pendingUri = null;
               // An empty list is delivered as null rather than an empty array.
               callback.onReceiveValue(!uris.isEmpty() ? uris.toArray(new Uri[0]) : null);
            }
         }
         break;
      }
      default: {
         boolean granted = (Boolean) value;
         PermissionRequest request = activity.pendingPermissionRequest;
         // Cleared before answering, so each request is granted or denied at most once.
         activity.pendingPermissionRequest = null;
         if (request != null) {
            if (granted) {
               request.grant(request.getResources());
            } else {
               request.deny();
            }
         }
      }
      }

   }
}
