package org.obnerex.messenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * The page's capture requests for photo and video go to CaptureActivity through a launcher
 * registered at construction.
 */
public class ShellChromeClient extends BridgeWebChromeClient {

    // Capture requests for photo and video go to the in-app camera; everything else stays on the system
    // picker via super. One request at a time: a newer one refuses the older one's pick.
    private final ActivityResultLauncher<Intent> capture;
    private ValueCallback<Uri[]> pending;

    public ShellChromeClient(Bridge bridge) {
        super(bridge);
        capture = bridge.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Pending is cleared before answering, so a late or repeated result can never answer
            // the same callback twice.
            ValueCallback<Uri[]> waiting = pending;
            pending = null;
            if (waiting == null) return; // its request was already answered
            Intent data = result.getData();
            // A cancelled capture, or one that returns no uri, answers null, which the page reads
            // as no file chosen.
            Uri shot = result.getResultCode() == Activity.RESULT_OK && data != null ? data.getData() : null;
            waiting.onReceiveValue(shot == null ? null : new Uri[] { shot });
        });
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // A single transparent pixel in place of the default video poster.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> filePathCallback,
        FileChooserParams params
    ) {
        if (!params.isCaptureEnabled() || !MediaRules.photoAndVideo(params.getAcceptTypes())) return super.onShowFileChooser(
            webView,
            filePathCallback,
            params
        );
        // The older callback is answered with null before it is replaced, so no request is left
        // unanswered.
        if (pending != null) pending.onReceiveValue(null);
        pending = filePathCallback;
        capture.launch(new Intent(webView.getContext(), CaptureActivity.class));
        return true;
    }
}
