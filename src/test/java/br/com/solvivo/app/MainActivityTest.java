/*
 * Checks that the manifest's launcher entry is MainActivity, and that the Capacitor bridge it
 * starts holds WidgetBridgePlugin, AppChromePlugin and InboxBridgePlugin under the names the web
 * app uses.
 */
package br.com.solvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** The launcher starts the bridge with the three plugins under the web app's names. */
  @Test
  public void startsBridgeWithThePlugins() {
    Context context = RuntimeEnvironment.getApplication();
    assertEquals(MainActivity.class.getName(), context.getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
    // WebApp builds and sets up MainActivity, which creates the bridge and its WebView.
    Bridge bridge = new WebApp().activity.getBridge();
    assertNotNull(bridge.getWebView());
    assertEquals(WidgetBridgePlugin.class, bridge.getPlugin("WidgetBridge").getPluginClass());
    assertEquals(AppChromePlugin.class, bridge.getPlugin("AppChrome").getPluginClass());
    assertEquals(InboxBridgePlugin.class, bridge.getPlugin("InboxBridge").getPluginClass());
  }
}
