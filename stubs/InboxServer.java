/*
 * Stand-in for the app's server, which is not in this repo: a small working replacement for the
 * one endpoint that InboxWorker calls. It serves HTTPS on a free port of this machine (localhost),
 * with the certificate that the build makes with keytool into the PKCS12 file that the test JVM
 * also trusts (surefire's javax.net.ssl.trustStore). GET /api/inbox/peek?after=N answers the JSON
 * array of the items it holds whose id is above N; a request whose X-Device-Token is not the
 * token it was given gets 401. Its token and items come from its caller.
 */
package br.com.solvivo.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

final class InboxServer implements AutoCloseable {
  private final HttpsServer server;
  private final String token;
  private final List<JSONObject> items = new CopyOnWriteArrayList<>();

  InboxServer(String token) throws Exception {
    this.token = token;
    server = https();
    server.createContext("/api/inbox/peek", this::peek);
    server.start();
  }

  /** An HTTPS server on a free port of localhost, not yet started, with the build's certificate. */
  static HttpsServer https() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    return server;
  }

  /** The address that configure's server points at. */
  String url() {
    return "https://localhost:" + server.getAddress().getPort();
  }

  /** Holds an item: id, title, body and path, as InboxWorker reads them. */
  void add(JSONObject item) {
    items.add(item);
  }

  private void peek(HttpExchange exchange) throws IOException {
    if (!token.equals(exchange.getRequestHeaders().getFirst("X-Device-Token"))) {
      reply(exchange, 401, "{\"error\":\"unauthorized\"}");
      return;
    }
    String query = exchange.getRequestURI().getQuery();
    long after = query != null && query.startsWith("after=") ? Long.parseLong(query.substring(6)) : 0;
    JSONArray answer = new JSONArray();
    for (JSONObject item : items) {
      if (item.optLong("id") > after) answer.put(item);
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    reply(exchange, 200, answer.toString());
  }

  static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
