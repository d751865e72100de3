/*
 * Answers a page's camera or microphone request on the UI thread. Video capture needs CAMERA and
 * audio capture RECORD_AUDIO: when those are held the request is granted at once, else it is kept
 * in MainActivity.pendingPermissionRequest and permissionLauncher asks for the missing ones, its
 * callback then granting or denying it.
 */
package tasks;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

import com.brivirel.app.MainActivity;

import java.util.ArrayList;

public final class PermissionGrantTask implements Runnable {
   public final PermissionRequest request;
   // 1: a request from the main view, the only kind MainWebChromeClient posts
   public final int kind;
   public final MainActivity activity;

   public PermissionGrantTask(PermissionRequest request, int kind, MainActivity activity) {
      this.request = request;
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void run() {
      PermissionRequest request = this.request;
      MainActivity activity = this.activity;
      ArrayList<String> missing = new ArrayList<>();
      for (String resource : request.getResources()) {
         String permission = null;
         if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
            permission = Manifest.permission.CAMERA;
         } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
            permission = Manifest.permission.RECORD_AUDIO;
         }
         if (permission != null && !missing.contains(permission)
               && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            missing.add(permission);
         }
      }

      if (missing.isEmpty()) {
         request.grant(request.getResources());
         return;
      }
      activity.pendingPermissionRequest = request;
      activity.permissionLauncher.launch(missing.toArray(new String[0]));
   }
}
