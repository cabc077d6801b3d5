/*
 * Checks how the shell's chrome client routes a page's file inputs, and how CaptureActivity
 * behaves when it opens and when its permission is refused. Input plays the part of the page's
 * input. choose hands that input to the WebView's chrome client and records what the page gets
 * back, and the tests answer the started activity by hand through Robolectric.
 */
package org.obnerex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

  // A page's file input: its accept types and whether it asks for capture.
  static final class Input extends WebChromeClient.FileChooserParams {
    private final String[] types;
    private final boolean capture;

    Input(boolean capture, String... types) {
      this.capture = capture;
      this.types = types;
    }

    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return types; }
    @Override public boolean isCaptureEnabled() { return capture; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    /**
     * Only the first accept type becomes the picker intent's type.
     */
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(types[0]); }
  }

  private static List<Uri[]> choose(MainActivity activity, Input input) {
    List<Uri[]> answers = new ArrayList<>();
    // Each value the chooser hands back to the page is added here, null included.
    ValueCallback<Uri[]> page = answers::add;
    WebChromeClient client = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
    // Returning true means the client has taken the callback and will answer it.
    assertTrue(client.onShowFileChooser(activity.getBridge().getWebView(), page, input));
    return answers;
  }

  @Test
  public void aCaptureInputForPhotoAndVideoOpensTheInAppCamera() {
    MainActivity activity = Page.launch(Page.launcher());
    Uri shot = Uri.parse("content://org.obnerex.messenger.fileprovider/cache/capture/a.jpg");
    // Photo and video types listed as separate entries with capture on go to CaptureActivity, and
    // its result Uri reaches the page as a one-item array.
    List<Uri[]> answers = choose(activity, new Input(true, "image/*", "video/*"));
    Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(CaptureActivity.class.getName(), opened.getComponent().getClassName());
    shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, new Intent().setData(shot));
    assertArrayEquals(new Uri[] {shot}, answers.get(0));

    // A single comma-joined entry is routed the same way. A cancelled capture gives the page null,
    // so this new list holds a single null.
    answers = choose(activity, new Input(true, "image/*,video/*"));
    opened = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
  }

  @Test
  public void anInputForImagesAloneGoesToTheSystemPicker() {
    MainActivity activity = Page.launch(Page.launcher());
    // Images only, with capture off: the started intent is the system picker's GET_CONTENT rather
    // than the camera.
    choose(activity, new Input(false, "image/*"));
    Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, opened.getAction());
  }

  @Test
  public void theCameraOpensAndShowsItsControls() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
    // One camera with id 0 and default characteristics, so open picks ids[0].
    shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    // setup runs create through resume; with the permission already granted, onCreate opens the
    // camera at once.
    CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
    // Letting the main looper run delivers onOpened, which sets activity.camera.
    Page.idle();
    assertNotNull(activity.camera);
    assertEquals("0", activity.camera.getId());
    List<String> labels = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), labels);
    // The labels are the strings behind the five buttons' resources, found by walking every view
    // in the window.
    assertTrue(labels.toString(), labels.containsAll(List.of("Close", "Photo", "Video", "Shutter", "Switch camera")));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void aRefusedCameraPermissionEndsCancelled() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    Activity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked);
    // Request code 1 is ASK_CAMERA and -1 is PERMISSION_DENIED, so fail runs: it shows the toast
    // and finishes with RESULT_CANCELED.
    activity.onRequestPermissionsResult(1, asked, new int[] {-1});
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertEquals("The camera is not available", ShadowToast.getTextOfLatestToast());
  }

  private static void collect(View view, List<String> labels) {
    // A depth-first walk: each Button's label is kept, and each ViewGroup's children are searched
    // in order.
    if (view instanceof Button) labels.add(((Button) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), labels);
    }
  }
}
