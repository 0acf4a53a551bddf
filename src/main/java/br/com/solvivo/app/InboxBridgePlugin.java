/*
 * Lets the web app set, advance and wipe the polling settings that InboxWorker reads from the
 * InboxWorker.PREFS file. configure stores the token, server, userId and last seen id, then starts
 * the periodic job. seen only moves the id forward. clear empties the file and cancels the job.
 */
package br.com.solvivo.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Ponte JS do aparelho com o servidor: guarda onde e com qual chave o worker
 * deve buscar os avisos novos.
 */
@CapacitorPlugin(name = "InboxBridge")
public class InboxBridgePlugin extends Plugin {

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(InboxWorker.PREFS, Context.MODE_PRIVATE);
  }

  /** Devolve o userId configurado, ou null se nao houver chave salva. */
  @PluginMethod
  public void status(PluginCall call) {
    SharedPreferences p = prefs();
    JSObject ret = new JSObject();
    // userId is reported only while a token exists, so after the worker drops a rejected token
    // this returns null even though userId is still stored.
    ret.put("userId", p.getString("token", null) != null ? p.getString("userId", null) : null);
    call.resolve(ret);
  }

  @PluginMethod
  public void configure(PluginCall call) {
    String token = call.getString("token");
    String server = call.getString("server");
    // Only https servers are accepted; a missing token or server rejects the call without touching
    // stored values.
    if (token == null || server == null || !server.startsWith("https://")) {
      call.reject("Chave ou servidor invalido");
      return;
    }
    // The larger id wins: stored 40 and lastId 25 keeps 40. A trailing '//' on the server is
    // stripped, so the worker's path join gets a single slash.
    long seen = call.getData().optLong("lastId", 0L);
    // lastId nunca regride.
    prefs().edit()
        .putString("token", token)
        .putString("server", server.replaceAll("/+$", ""))
        .putString("userId", call.getString("userId", ""))
        .putLong("lastId", Math.max(prefs().getLong("lastId", 0L), seen))
        .apply();
    InboxWorker.schedule(getContext());
    call.resolve();
  }

  @PluginMethod
  public void seen(PluginCall call) {
    long seen = call.getData().optLong("lastId", 0L);
    // Same forward-only rule as configure: with 40 stored, a seen of 40 or less leaves the file
    // unchanged.
    if (seen > prefs().getLong("lastId", 0L)) {
      prefs().edit().putLong("lastId", seen).apply();
    }
    call.resolve();
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // Apaga tudo: nunca sobra dado do usuario anterior.
    SharedPreferences p = prefs();
    JSObject ret = new JSObject();
    ret.put("token", p.getString("token", null)); // devolve o token antes de apagar
    p.edit().clear().apply();
    InboxWorker.cancel(getContext());
    call.resolve(ret);
  }
}
