/*
 * Starts the Capacitor bridge activity with the widget, chrome and inbox plugins registered, so
 * the web app can call them by name.
 */
package br.com.solvivo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Os plugins sao registrados antes do super.onCreate.
    registerPlugin(WidgetBridgePlugin.class);
    registerPlugin(AppChromePlugin.class);
    registerPlugin(InboxBridgePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
