/*
 * Receives balance values from the web app, writes them to the preferences that
 * SaldoWidgetProvider reads, and calls Widgets.refreshAll; clear wipes that file.
 */
package br.com.solvivo.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Ponte única para todos os widgets nativos.
 */
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(SaldoWidgetProvider.PREFS, Context.MODE_PRIVATE);
  }

  @PluginMethod
  public void update(PluginCall call) {
    // Missing fields fall back to the widget's own defaults: a dash, positive, and an empty time.
    SharedPreferences.Editor editor = prefs().edit()
        .putString(SaldoWidgetProvider.KEY_BALANCE, call.getString("balance", "—"))
        .putBoolean(SaldoWidgetProvider.KEY_POSITIVE, call.getBoolean("positive", true))
        .putString(SaldoWidgetProvider.KEY_UPDATED, call.getString("updatedAt", ""));
    String data = call.getString("data");
    // data is written only when sent, so an update without it keeps the previous value.
    if (data != null) editor.putString(Widgets.KEY_DATA, data);
    editor.apply();
    // apply updates the in-memory preferences at once, so the refresh reads the new values before
    // the disk write finishes.
    Widgets.refreshAll(getContext());
    call.resolve();
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // After clearing, the balance key is absent, so the saldo widget shows its empty text.
    prefs().edit().clear().apply();
    Widgets.refreshAll(getContext());
    call.resolve();
  }
}
