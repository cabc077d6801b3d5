/*
 * Exposes set() to the web page to start or stop UploadService and shares two static flags with
 * it: `wanted` tells the service whether a hold is requested, and `downloading` picks the
 * notification title.
 */
package org.obnerex.messenger;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Lets the web page keep a foreground service running while a transfer is in progress.
@CapacitorPlugin(name = "UploadHold")
public class UploadHold extends Plugin
{
  /**
   * Volatile because the service reads both flags in its own callbacks.
   */
  static volatile boolean wanted;
  static volatile boolean downloading;

  private boolean trusted()
  {
    // Only an https page on the configured server may toggle the service.
    String page = getBridge().getWebView().getUrl(), server = getBridge().getConfig().getServerUrl();
    if (page == null || server == null) return false; Uri pageUri = Uri.parse(page), serverUri = Uri.parse(server);
    // Requires an https page whose host and port equal the configured server's; the server's own
    // scheme is not checked.
    return "https".equals(pageUri.getScheme()) && pageUri.getEncodedAuthority() != null &&
      pageUri.getEncodedAuthority().equals(serverUri.getEncodedAuthority());
  }

  @PluginMethod
  public void set(PluginCall call)
  {
    // WebView.getUrl must be called on the UI thread.
    getActivity().runOnUiThread(() -> {
      if (!trusted()) { call.reject("origin"); return; }
      boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
      try
      {
        if (active)
        {
          boolean moving = "download".equals(call.getString("kind", "upload"));
          // The running notification is redrawn only when the kind changes.
          boolean changed = moving != downloading;
          wanted = true;
          downloading = moving;
          if (changed && UploadService.current != null) UploadService.current.refresh();
          // The service reads `wanted` when it starts and stops itself if it was cleared
          // meanwhile.
          if (UploadService.current == null)
            ContextCompat.startForegroundService(getContext(), new Intent(getContext(), UploadService.class));
        }
        else release();
        call.resolve();
      }
      catch (RuntimeException e)
      { wanted = false; call.reject("unavailable"); }
    });
  }

  private void release()
  { wanted = false; if (UploadService.current != null) UploadService.current.finish(); }

  @Override
  protected void handleOnDestroy()
  { release(); }
}
