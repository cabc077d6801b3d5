/*
 * Runs an in-app camera that returns one photo or one video to whoever started it. The activity
 * first gets the camera permission, then opens a camera chosen by index. Once both the device and
 * the preview surface exist, it builds a capture session that feeds the preview plus a second
 * target: a JPEG ImageReader in photo mode, or a MediaRecorder in video mode. The shutter either
 * takes a still or starts and stops a recording. The result is written under the cache and
 * returned as a FileProvider Uri with a read grant. Mode and lens changes rebuild the session, and
 * every failure shows a toast and cancels.
 */
package org.obnerex.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// The in-app camera for the page's file inputs that take both photos and videos: a preview, a
// photo mode and a video mode, the shutter, the lens switch and close. The photo or video is
// written under the cache and handed back as a content Uri of the app's FileProvider.
public class CaptureActivity extends Activity {

    /**
     * Request codes that onRequestPermissionsResult tells apart: a granted camera opens the lens,
     * and a granted microphone switches to video.
     */
    private static final int ASK_CAMERA = 1;
    private static final int ASK_AUDIO = 2;

    /**
     * This main-looper handler is passed to openCamera, createCaptureSession, capture and the
     * reader's listener, so every camera callback runs on the UI thread alongside the button
     * clicks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextureView preview;
    private Button shutter;
    /**
     * Package-private so CaptureTest can read which device opened. It is null until onOpened, and
     * null again after a disconnect, an error, a flip or onDestroy.
     */
    CameraDevice camera;
    private CameraCaptureSession session;
    /**
     * Only one of reader (photo) and recorder (video) is set at a time, and closeSession releases
     * whichever is there.
     */
    private ImageReader reader;
    private MediaRecorder recorder;
    /**
     * The video file being recorded, made by recorder() and passed to deliver when the recording
     * stops.
     */
    private File output;
    private boolean video;
    /**
     * True between recorder.start and recorder.stop; while it is set, mode and flip do nothing.
     */
    private boolean recording;
    // Index into the camera id list; the lens switch moves to the next one.
    private int lens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new TextureView(this);
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // The session needs both this surface and an open camera. startSession is called from
            // here and from onOpened, and only the later of the two calls gets past its check.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) { startSession(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
        });
        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        Button close = button(R.string.camera_close, R.drawable.ic_camera_close);
        close.setOnClickListener(view -> cancel());
        Button photoMode = button(R.string.camera_photo, 0);
        photoMode.setOnClickListener(view -> mode(false));
        Button videoMode = button(R.string.camera_video, 0);
        videoMode.setOnClickListener(view -> mode(true));
        shutter = button(R.string.camera_shutter, 0);
        shutter.setOnClickListener(view -> shoot());
        Button flip = button(R.string.camera_switch, R.drawable.ic_camera_switch);
        flip.setOnClickListener(view -> flip());
        controls.addView(close);
        controls.addView(photoMode);
        controls.addView(videoMode);
        controls.addView(shutter);
        controls.addView(flip);
        FrameLayout root = new FrameLayout(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        // Without the camera permission, nothing opens until onRequestPermissionsResult reports a
        // grant.
        if (granted(Manifest.permission.CAMERA)) open();
        else requestPermissions(new String[] { Manifest.permission.CAMERA }, ASK_CAMERA);
    }

    private Button button(int label, int icon) {
        Button button = new Button(this);
        button.setText(label);
        // An icon of 0 means no icon; any other icon is drawn above the label.
        if (icon != 0) button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        return button;
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // An empty results array counts as refused. A refused microphone ends the capture
        // cancelled, just as a refused camera does.
        boolean allowed = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (!allowed) fail();
        else if (code == ASK_CAMERA) open();
        else if (code == ASK_AUDIO) mode(true);
    }

    private void open() {
        try {
            CameraManager manager = getSystemService(CameraManager.class);
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                fail();
                return;
            }
            // lens only grows, so the modulo wraps it: with two cameras, lens 0 picks ids[0], 1
            // picks ids[1], and 2 goes back to ids[0].
            manager.openCamera(ids[lens % ids.length], new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice device) {
                    camera = device;
                    startSession();
                }
                @Override public void onDisconnected(CameraDevice device) {
                    device.close();
                    // The identity check keeps a late callback for an older device from clearing
                    // the one a flip has opened since.
                    if (camera == device) camera = null;
                }
                @Override public void onError(CameraDevice device, int error) {
                    device.close();
                    if (camera == device) camera = null;
                    fail();
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException error) {
            // A refused camera access and runtime errors, such as the SecurityException thrown
            // without the permission, both end the capture through fail.
            fail();
        }
    }

    // The camera's largest output size for the given format, or 1280x720 when it names none.
    private Size size(int format) throws CameraAccessException {
        StreamConfigurationMap map = getSystemService(CameraManager.class)
            .getCameraCharacteristics(camera.getId()).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Areas are compared as long products. For example, 4000x3000 (12,000,000) beats 1920x1080
        // (2,073,600), but a camera listing only 640x480 (307,200) leaves 1280x720 in place,
        // because nothing exceeds the default's area.
        Size best = new Size(1280, 720);
        Size[] sizes = map == null ? null : map.getOutputSizes(format);
        if (sizes != null) for (Size item : sizes) {
            if ((long) item.getWidth() * item.getHeight() > (long) best.getWidth() * best.getHeight()) best = item;
        }
        return best;
    }

    // Starts the preview, with the photo reader or the video recorder as the second target, once
    // both the camera and the preview's surface are there.
    private void startSession() {
        if (camera == null || !preview.isAvailable()) return;
        // Any earlier session, reader or recorder is released first, so a mode change rebuilds
        // everything from scratch.
        closeSession();
        try {
            Surface shown = new Surface(preview.getSurfaceTexture());
            List<Surface> targets = new ArrayList<>();
            targets.add(shown);
            Surface extra;
            if (video) {
                recorder = recorder();
                extra = recorder.getSurface();
            } else {
                Size photo = size(ImageFormat.JPEG);
                // With maxImages 1 the reader holds a single image, which saved acquires and
                // closes.
                reader = ImageReader.newInstance(photo.getWidth(), photo.getHeight(), ImageFormat.JPEG, 1);
                reader.setOnImageAvailableListener(this::saved, handler);
                extra = reader.getSurface();
            }
            targets.add(extra);
            // The device is kept in a local so that onConfigured can tell whether a flip swapped
            // the camera while this session was being set up; a session configured for the old
            // device is then ignored.
            CameraDevice device = camera;
            device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession configured) {
                    if (camera != device) return;
                    session = configured;
                    try {
                        CaptureRequest.Builder request = device.createCaptureRequest(
                            video ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(shown);
                        if (video) request.addTarget(extra);
                        configured.setRepeatingRequest(request.build(), null, handler);
                    } catch (CameraAccessException | RuntimeException error) {
                        fail();
                    }
                }
                @Override public void onConfigureFailed(CameraCaptureSession failed) {
                    fail();
                }
            }, handler);
        } catch (CameraAccessException | IOException | RuntimeException error) {
            // The IOException here can only come from recorder(), through MediaRecorder.prepare.
            fail();
        }
    }

    private MediaRecorder recorder() throws IOException, CameraAccessException {
        // Each recording gets a fresh cache file named by a random UUID, so an earlier take is not
        // overwritten.
        output = file(".mp4");
        Size frame = size(ImageFormat.PRIVATE);
        MediaRecorder made = new MediaRecorder();
        // MediaRecorder needs this order: sources, then output format, then output file and
        // encoding settings, then encoders, then prepare. Any other order makes the calls throw
        // IllegalStateException.
        made.setAudioSource(MediaRecorder.AudioSource.MIC);
        made.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        made.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        made.setOutputFile(output.getAbsolutePath());
        made.setVideoEncodingBitRate(8_000_000);
        made.setVideoFrameRate(30);
        // Each side is capped on its own: a 4032x3024 output records at 1920x1080, while 1280x720
        // stays as it is.
        made.setVideoSize(Math.min(frame.getWidth(), 1920), Math.min(frame.getHeight(), 1080));
        made.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        made.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        made.prepare();
        return made;
    }

    private void mode(boolean toVideo) {
        // Ignored while recording or when the mode is already the chosen one, so repeated taps do
        // not rebuild the session.
        if (recording || toVideo == video) return;
        // Video asks for the microphone before it is chosen.
        if (toVideo && !granted(Manifest.permission.RECORD_AUDIO)) {
            // Once the microphone is granted, onRequestPermissionsResult calls mode(true) again,
            // and that call gets past this check.
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, ASK_AUDIO);
            return;
        }
        video = toVideo;
        startSession();
    }

    private void flip() {
        if (recording) return;
        // Advances to the next camera id; open applies the modulo.
        lens++;
        closeSession();
        // The old device is closed and camera cleared before open, so nothing uses the closed
        // device until onOpened sets the new one.
        if (camera != null) camera.close();
        camera = null;
        open();
    }

    // Takes the photo; in video mode starts the recording, then stops it and hands it back.
    private void shoot() {
        // session stays null until onConfigured runs, so taps before the session is ready do
        // nothing.
        if (session == null) return;
        try {
            if (!video) {
                CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                // A still capture targets only the reader, and the JPEG arrives in saved through
                // the reader's listener.
                request.addTarget(reader.getSurface());
                session.capture(request.build(), null, handler);
            } else if (!recording) {
                recorder.start();
                recording = true;
            } else {
                // The flag is cleared before stop, so if stop throws (as MediaRecorder does when
                // it has recorded no data) it is already off when fail cancels.
                recording = false;
                recorder.stop();
                // deliver finishes the activity, and onDestroy then releases the recorder through
                // closeSession.
                deliver(output);
            }
        } catch (CameraAccessException | RuntimeException error) {
            fail();
        }
    }

    private void saved(ImageReader source) {
        // try-with-resources closes the Image even when writing fails, which frees the reader's
        // single slot.
        try (Image image = source.acquireLatestImage()) {
            if (image == null) return;
            // A JPEG image has one plane whose buffer is the whole compressed file, and it is
            // written out byte for byte.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            File photo = file(".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                out.write(bytes);
            }
            deliver(photo);
        } catch (IOException | RuntimeException error) {
            fail();
        }
    }

    private File file(String suffix) {
        File folder = new File(getCacheDir(), "capture");
        // mkdirs may find the folder already there; its result is not needed.
        folder.mkdirs();
        return new File(folder, UUID.randomUUID() + suffix);
    }

    private void deliver(File file) {
        // The authority is the package name plus .fileprovider. getUriForFile throws
        // IllegalArgumentException for a file outside the paths that provider is configured to
        // share.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        // The read grant lets the caller that started this activity open the Uri.
        setResult(RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void fail() {
        // Several failures can arrive one after another, for example a session error and then a
        // device error; only the first shows the toast and sets the result.
        if (isFinishing()) return;
        Toast.makeText(this, R.string.camera_failed, Toast.LENGTH_SHORT).show();
        cancel();
    }

    private void closeSession() {
        // The session is closed before the reader and recorder whose surfaces it targets. Each
        // field is then nulled, so a second call does nothing.
        if (session != null) session.close();
        session = null;
        if (reader != null) reader.close();
        reader = null;
        if (recorder != null) recorder.release();
        recorder = null;
        recording = false;
    }

    @Override
    protected void onDestroy() {
        // Releases the session's outputs and the camera, whether the activity ended by delivery,
        // cancel, failure or the system.
        closeSession();
        if (camera != null) camera.close();
        camera = null;
        super.onDestroy();
    }
}
