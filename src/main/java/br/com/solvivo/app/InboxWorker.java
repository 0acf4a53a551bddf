/*
 * Polls the server for inbox items newer than the stored lastId and posts each one as a local
 * notification that opens the app at a path. schedule and cancel manage one unique periodic job.
 * doWork reads the token, server and lastId that InboxBridgePlugin wrote, fetches a JSON array and
 * shows every item. It then saves the highest id seen, so the next run asks only for later items.
 */
package br.com.solvivo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Busca avisos novos no servidor e mostra como notificacao local.
 * O toque abre o deep link wfinanceiro://open.
 */
public class InboxWorker extends Worker {

  /**
   * Preferences file shared with InboxBridgePlugin; both sides must use this name for configure
   * and doWork to see the same values.
   */
  static final String PREFS = "wf_inbox";
  /**
   * Unique work name that ties schedule and cancel to the same job.
   */
  static final String WORK = "wf-inbox";
  private static final String CHANNEL = "avisos";

  public InboxWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  /** Agenda a checagem periodica: a cada 15 minutos, com rede. */
  static void schedule(Context context) {
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    // Fifteen minutes is the shortest interval WorkManager accepts for periodic work; the job runs
    // only while a network is connected.
    PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(InboxWorker.class, 15, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build();
    // KEEP: chamar de novo nao reinicia o agendamento.
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request);
  }

  static void cancel(Context context) {
    WorkManager.getInstance(context).cancelUniqueWork(WORK);
  }

  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String token = p.getString("token", null);
    String server = p.getString("server", null);
    if (token == null || server == null) return Result.success(); // nunca configurado
    long lastId = p.getLong("lastId", 0L);

    HttpURLConnection conn = null;
    try {
      // The stored server has no trailing slash, because configure strips it, so exactly one '/'
      // precedes api; a lastId of 0 asks for everything.
      URL url = new URL(server + "/api/inbox/peek?after=" + lastId);
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("X-Device-Token", token);
      int code = conn.getResponseCode();
      if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
        // Chave rejeitada: apaga o token e para.
        p.edit().remove("token").apply();
        return Result.success();
      }
      if (code != HttpURLConnection.HTTP_OK) return Result.success(); // outros codigos: espera a proxima execucao
      // A parse error or an item without a numeric id throws into the catch, so lastId is not
      // saved and the batch is fetched again on retry; items already posted are replaced, since
      // tag and id repeat.
      JSONArray notifs = new JSONArray(read(conn.getInputStream()));
      long newest = lastId;
      for (int i = 0; i < notifs.length(); i++) {
        JSONObject n = notifs.getJSONObject(i);
        long id = n.getLong("id");
        // A null or missing path falls back to /inicio, and show also redirects paths without a
        // leading slash.
        show(
            context,
            id,
            n.optString("title", "WFinanceiro"),
            n.optString("body", ""),
            n.isNull("path") ? "/inicio" : n.optString("path", "/inicio"));
        // Items need not be sorted: ids 12, 9, 15 with lastId 8 leave newest at 15.
        newest = Math.max(newest, id);
      }
      // Compared with the id stored now, not the one read above, so a higher id that seen or
      // configure saved during this run is not overwritten.
      if (newest > p.getLong("lastId", 0L)) p.edit().putLong("lastId", newest).apply();
      return Result.success();
    } catch (Exception e) {
      // Covers network errors, timeouts and JSON failures alike; WorkManager runs the job again
      // later with backoff.
      return Result.retry(); // tenta de novo depois
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private static void show(Context context, long id, String title, String body, String path) {
    NotificationManagerCompat manager = NotificationManagerCompat.from(context);
    // Nothing is posted, yet doWork still advances lastId, so this item is not shown later when
    // permission returns.
    if (!manager.areNotificationsEnabled()) return; // permissao negada: silencio
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          CHANNEL, "Avisos e suporte", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Respostas dos seus chamados e avisos do WFinanceiro");
      // Creating a channel that already exists only updates its name and description, so this runs
      // on every notification.
      context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    // Path sem barra inicial vira /inicio.
    String uri = "wfinanceiro://open?path=" + Uri.encode(path.startsWith("/") ? path : "/inicio");
    // setPackage keeps this view intent inside this app rather than letting another app handle the
    // scheme.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        .setPackage(context.getPackageName())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The folded id is used as the request code, so each item gets its own PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes one with the same code. Fold example: id 2147483648 becomes 1,
    // id 7 stays 7.
    PendingIntent pending = PendingIntent.getActivity(
        context, (int) (id % Integer.MAX_VALUE), intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder note = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_wf)
        .setColor(0xFF08D7BD)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pending);
    try {
      // Mesmo tag e id substituem a notificacao anterior do mesmo aviso.
      manager.notify("inbox", (int) (id % Integer.MAX_VALUE), note.build());
    } catch (SecurityException ignored) {
      // permissao revogada entre o areNotificationsEnabled e o notify
    }
  }

  private static String read(InputStream in) throws IOException {
    // try-with-resources closes both streams even when a read fails. The body is decoded as UTF-8
    // only after all bytes are gathered, so a multibyte character split across 4096-byte reads
    // stays intact.
    try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
      return out.toString(StandardCharsets.UTF_8.name());
    }
  }
}
