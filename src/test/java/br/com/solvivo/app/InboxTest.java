/*
 * Drives InboxBridge through WebApp the way the web app calls it. It checks what lands in the
 * InboxWorker.PREFS file and in the unique periodic job named InboxWorker.WORK. It then has
 * WorkManager's test driver run that job against an InboxServer that accepts only the token
 * chave-1, and reads the notifications the job posts. Each test gets a fresh MainActivity and
 * server in start, and the server is closed in stop. runPolling finds the job by its unique name,
 * so polling can only run after configure has enqueued it.
 */
package br.com.solvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpsServer;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** InboxBridge called by the web app, and InboxWorker polling stubs/InboxServer into notifications. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
  private WebApp app;
  private Application context;
  private InboxServer server;

  @Before
  public void start() throws Exception {
    // The SynchronousExecutor set below runs the work on the calling thread, so whatever a run
    // does is already stored once runPolling returns.
    context = RuntimeEnvironment.getApplication();
    // Robolectric starts no content providers, so WorkManager is set up here, not by androidx.startup.
    WorkManagerTestInitHelper.initializeTestWorkManager(context,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    app = new WebApp();
    // Only requests carrying chave-1 get items; configuring any other token makes the worker's
    // request come back 401.
    server = new InboxServer("chave-1");
  }

  @After
  public void stop() {
    server.close();
  }

  @Test
  public void statusGivesTheUserIdOnlyWhileATokenIsStored() throws Exception {
    // No token is stored yet, so status reports no userId.
    assertTrue(call("status", null).getJSONObject("data").isNull("userId"));
    // Every configure passes userId u-42, which status returns once a token is stored.
    configure("chave-1", server.url(), 0);
    assertEquals("u-42", call("status", null).getJSONObject("data").getString("userId"));
  }

  @Test
  public void configureStoresTheSettingsAndSchedulesThePolling() throws Exception {
    // The two trailing slashes are trimmed before the address is stored, as the check against
    // server.url() shows.
    assertTrue(configure("chave-1", server.url() + "//", 40).getBoolean("success"));
    assertEquals("chave-1", prefs().getString("token", null));
    assertEquals(server.url(), prefs().getString("server", null));
    assertEquals("u-42", prefs().getString("userId", null));
    assertEquals(40, prefs().getLong("lastId", 0));
    WorkInfo work = work();
    assertEquals(WorkInfo.State.ENQUEUED, work.getState());

    // Configured again: lastId never goes back, and the job already scheduled is kept.
    configure("chave-2", server.url(), 25);
    assertEquals("chave-2", prefs().getString("token", null));
    assertEquals(40, prefs().getLong("lastId", 0));
    assertEquals(work.getId(), work().getId());
  }

  @Test
  public void configureRejectsAMissingTokenOrANonHttpsServer() throws Exception {
    // The options carry a server but no token.
    JSONObject noToken = call("configure", new JSONObject().put("server", server.url()));
    assertFalse(noToken.getBoolean("success"));
    assertEquals("Chave ou servidor invalido", noToken.getJSONObject("error").getString("message"));
    // A token with an http address fails too; only the scheme differs from a valid call.
    assertFalse(configure("chave-1", "http://localhost:1", 0).getBoolean("success"));
    // Neither rejected call wrote to the file or enqueued the job.
    assertTrue(prefs().getAll().isEmpty());
    assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(InboxWorker.WORK).get().isEmpty());
  }

  @Test
  public void seenMovesTheLastIdForwardOnly() throws Exception {
    configure("chave-1", server.url(), 40);
    // 25 is below the stored 40, so the call still succeeds but the stored value stays.
    assertTrue(call("seen", new JSONObject().put("lastId", 25)).getBoolean("success"));
    assertEquals(40, prefs().getLong("lastId", 0));
    call("seen", new JSONObject().put("lastId", 60));
    assertEquals(60, prefs().getLong("lastId", 0));
  }

  @Test
  public void clearReturnsTheOldTokenWipesTheFileAndCancelsThePolling() throws Exception {
    configure("chave-1", server.url(), 7);
    JSONObject reply = call("clear", null);
    assertEquals("chave-1", reply.getJSONObject("data").getString("token"));
    assertTrue(prefs().getAll().isEmpty());
    // The cancelled job keeps its record, so work() still finds it, now in state CANCELLED.
    assertEquals(WorkInfo.State.CANCELLED, work().getState());
  }

  @Test
  public void workerPostsEachNewItemThatOpensItsPathAndAsksOnlyForLaterOnes() throws Exception {
    // The server holds ids 5, 12, 15 and 9 in that order; with lastId 8 only 12, 15 and 9 are
    // above it, hence three notifications.
    server.add(item(5, "/velho"));
    server.add(item(12, "/suporte/12").put("title", "Resposta do suporte").put("body", "Seu chamado foi respondido"));
    server.add(item(15, "extrato"));
    // A null path leaves the key out of the item, because put with a null value removes it.
    server.add(item(9, null));
    configure("chave-1", server.url(), 8);

    runPolling();
    List<Notification> posted = notifications().getAllNotifications();
    assertEquals(3, posted.size());
    // Each notification is tagged inbox and uses the item id as its notification id.
    Notification answer = notification(12);
    assertEquals("Resposta do suporte", answer.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Seu chamado foi respondido", answer.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("/suporte/12", openedPath(answer));
    assertEquals("/inicio", openedPath(notification(9)));  // no path
    assertEquals("/inicio", openedPath(notification(15))); // no leading slash
    // The items came back as 12, 15, 9; lastId ends at 15, the largest id, not the last one
    // received.
    assertEquals(15, prefs().getLong("lastId", 0));

    // The next run asks after the newest id, so only the new item comes back.
    context.getSystemService(NotificationManager.class).cancelAll();
    // The cancelAll above empties the posted list, so the count below covers only what the second
    // run posts.
    server.add(item(16, "/cartoes"));
    runPolling();
    assertEquals(1, notifications().getAllNotifications().size());
    assertEquals("/cartoes", openedPath(notification(16)));
    assertEquals(16, prefs().getLong("lastId", 0));
  }

  @Test
  public void rejectedTokenIsDroppedAndStatusTurnsNull() throws Exception {
    server.add(item(3, "/inicio"));
    // chave-velha is not the server's chave-1, so the poll is answered 401.
    configure("chave-velha", server.url(), 0);
    runPolling();
    assertNull(prefs().getString("token", null));
    assertTrue(call("status", null).getJSONObject("data").isNull("userId"));
    assertTrue(notifications().getAllNotifications().isEmpty());
  }

  @Test
  public void otherStatusWaitsAndABodyThatIsNotJsonRetries() throws Exception {
    server.add(item(5, "/inicio"));
    configure("chave-1", server.url() + "/outro", 3); // the stand-in answers 404 there
    // The 404 ends the run without moving lastId, dropping the token or asking for a retry, so the
    // attempt count stays 0.
    runPolling();
    assertEquals(3, prefs().getLong("lastId", 0));
    assertEquals("chave-1", prefs().getString("token", null));
    assertEquals(0, work().getRunAttemptCount());

    // A second server with the same certificate answers 200 with an HTML page on every path.
    HttpsServer portal = InboxServer.https();
    portal.createContext("/", exchange -> InboxServer.reply(exchange, 200, "<html>Entre na rede</html>"));
    portal.start();
    try {
      // Configuring again keeps the same job and only points it at the new address, so runPolling
      // drives it once more.
      configure("chave-1", "https://localhost:" + portal.getAddress().getPort(), 3);
      runPolling();
    } finally {
      portal.stop(0);
    }
    assertEquals(3, prefs().getLong("lastId", 0));
    // A 200 body that is not JSON ends the run in a retry, which WorkManager counts as one more
    // attempt, and posts nothing.
    assertEquals(1, work().getRunAttemptCount());
    assertTrue(notifications().getAllNotifications().isEmpty());
  }

  private JSONObject configure(String token, String url, long lastId) throws Exception {
    return call("configure", new JSONObject().put("token", token).put("server", url)
        .put("userId", "u-42").put("lastId", lastId));
  }

  private JSONObject call(String method, JSONObject options) throws Exception {
    // Goes through the activity's Capacitor bridge under the plugin name InboxBridge and returns
    // the reply object.
    return app.call("InboxBridge", method, options);
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences(InboxWorker.PREFS, Context.MODE_PRIVATE);
  }

  private WorkInfo work() throws Exception {
    // Reads the first entry under the unique name; the list is empty, and this throws, if
    // configure never succeeded.
    return WorkManager.getInstance(context).getWorkInfosForUniqueWork(InboxWorker.WORK).get().get(0);
  }

  /** WorkManager runs the scheduled job once: its network is up and its period has come. */
  private void runPolling() throws Exception {
    UUID id = work().getId();
    TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
    // The work runs once both its period delay and its constraints are marked met; with the
    // synchronous executor it has finished before this method returns.
    driver.setPeriodDelayMet(id);
    driver.setAllConstraintsMet(id);
  }

  private static JSONObject item(long id, String path) throws Exception {
    // title is Aviso plus the id and body is empty unless a test overwrites them.
    return new JSONObject().put("id", id).put("title", "Aviso " + id).put("body", "").put("path", path);
  }

  private org.robolectric.shadows.ShadowNotificationManager notifications() {
    return shadowOf(context.getSystemService(NotificationManager.class));
  }

  private Notification notification(int id) {
    // Looks a notification up by tag inbox and the item id; returns null if none was posted under
    // that id.
    return notifications().getNotification("inbox", id);
  }

  /** The tap's intent, resolved as the system resolves it, and the path it carries. */
  private String openedPath(Notification notification) {
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    // Resolving through the package manager makes an intent that the manifest does not route to
    // MainActivity fail the next check.
    ResolveInfo target = context.getPackageManager().resolveActivity(tap, 0);
    assertEquals(MainActivity.class.getName(), target.activityInfo.name);
    return tap.getData().getQueryParameter("path");
  }
}
