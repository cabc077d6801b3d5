package org.obnerex.messenger;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

// The app's start in its host, Robolectric (README): MainActivity launched as the launcher starts
// it, printing the URL that the bridge loaded and the plugins that it registered. Left out of the
// test run; mvn test -Dtest=Start runs it.
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    Bridge bridge = Page.launch(Page.launcher()).getBridge();
    System.out.println("Loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    // The bridge keeps its plugins by name in a private map.
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    for (Object name : ((Map<?, ?>) plugins.get(bridge)).keySet()) System.out.println("Plugin: " + name);
  }
}
