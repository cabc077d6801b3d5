package org.obnerex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the messenger site that the app talks to, not the real site: HTTPS on this
 * machine, on the JDK alone. GET / signs in as the site would (session and CSRF cookies); it takes
 * replies, read marks and call ends, and serves attachments and avatars from a data folder.
 *
 * <p>Run: java stubs/SiteStub.java [port, 8443] [data folder, stubs/data], with the key store that
 * the build makes (-Dsite.keystore, target/site/keystore.p12; -Dsite.password, changeit).
 */
public final class SiteStub {

  private static final String SESSION = "obnerex_session";
  private static final String CSRF = "__Host-obnerex_csrf";
  private static final Pattern MESSAGES = Pattern.compile("/api/messenger/conversations/([^/]+)/messages");
  private static final Pattern READ = Pattern.compile("/api/messenger/conversations/([^/]+)/read");
  private static final Pattern END = Pattern.compile("/api/calls/([^/]+)/end");
  private static final Pattern FILE = Pattern.compile("/api/messenger/(?:attachments|avatars)/([^/]+)");
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

  /** A stored message. */
  public record Message(String conversation, long sequence, String clientKey, String body) {
    String json() {
      return "{\"conversationId\":\"" + conversation + "\",\"sequence\":" + sequence
          + ",\"clientKey\":" + quote(clientKey) + ",\"body\":" + quote(body) + "}";
    }
  }

  private final HttpsServer server;
  private final File data;
  private final String origin;
  // Signed-in sessions with their CSRF token.
  private final Map<String, String> sessions = new HashMap<>();
  private final Map<String, List<Message>> messages = new HashMap<>();
  private final Map<String, Message> byKey = new HashMap<>();
  private final Map<String, Long> reads = new HashMap<>();
  private final Set<String> ended = new HashSet<>();

  private SiteStub(HttpsServer server, File data, int port) {
    this.server = server;
    this.data = data;
    this.origin = "https://localhost:" + port;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
    File data = new File(args.length > 1 ? args[1] : "stubs/data");
    start(port, data, new File(System.getProperty("site.keystore", "target/site/keystore.p12")),
        System.getProperty("site.password", "changeit"));
    System.out.println("site on https://localhost:" + port + ", files from " + data);
  }

  public static SiteStub start(int port, File data, File keystore, String password) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      keys.load(in, password.toCharArray());
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    SiteStub site = new SiteStub(server, data, port);
    server.createContext("/", site::handle);
    server.start();
    return site;
  }

  public void stop() {
    server.stop(0);
  }

  public synchronized List<Message> messages(String conversation) {
    return new ArrayList<>(messages.getOrDefault(conversation, List.of()));
  }

  public synchronized long read(String conversation) {
    return reads.getOrDefault(conversation, 0L);
  }

  public synchronized boolean ended(String call) {
    return ended.contains(call);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String[] stored = {""};
    int status;
    try {
      status = "GET".equals(method) ? get(exchange, path) : "POST".equals(method) ? post(exchange, path, stored) : 405;
    } catch (RuntimeException error) {
      status = 400;
    }
    if (status != 200 && status != 201 && status != 206) {
      exchange.sendResponseHeaders(status, -1);
    }
    exchange.close();
    System.out.println(method + " " + path + " " + status + stored[0]);
  }

  private int get(HttpExchange exchange, String path) throws IOException {
    if ("/".equals(path)) {
      String session = UUID.randomUUID().toString();
      String csrf = UUID.randomUUID().toString();
      synchronized (this) {
        sessions.put(session, csrf);
      }
      exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; Path=/; Secure; HttpOnly");
      exchange.getResponseHeaders().add("Set-Cookie", CSRF + "=" + csrf + "; Path=/; Secure");
      send(exchange, 200, "text/html", "<!doctype html><title>Messenger</title><p>Signed in.</p>");
      return 200;
    }
    Matcher file = FILE.matcher(path);
    if (!file.matches()) return 404;
    File found = new File(data, file.group(1));
    if (file.group(1).startsWith(".") || !found.isFile()) return 404;
    long length = found.length();
    long start = 0;
    String range = exchange.getRequestHeaders().getFirst("Range");
    Matcher from = range == null ? null : RANGE.matcher(range);
    int status = 200;
    if (from != null && from.matches()) {
      start = Long.parseLong(from.group(1));
      if (start >= length) {
        exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
        return 416;
      }
      status = 206;
      exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
    }
    exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
    exchange.sendResponseHeaders(status, length - start);
    try (RandomAccessFile in = new RandomAccessFile(found, "r"); OutputStream out = exchange.getResponseBody()) {
      in.seek(start);
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
    } catch (IOException closed) {
      // The app hung up, as a player does when it seeks.
    }
    return status;
  }

  private synchronized int post(HttpExchange exchange, String path, String[] stored) throws IOException {
    String cookies = String.join("; ", exchange.getRequestHeaders().getOrDefault("Cookie", List.of()));
    String csrf = sessions.get(cookie(cookies, SESSION));
    if (csrf == null) return 401;
    if (!csrf.equals(cookie(cookies, CSRF))
        || !csrf.equals(exchange.getRequestHeaders().getFirst("X-Obnerex-CSRF"))
        || !origin.equals(exchange.getRequestHeaders().getFirst("Origin"))) {
      return 403;
    }
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher match = MESSAGES.matcher(path);
    if (match.matches()) {
      String conversation = match.group(1);
      String clientKey = field(body, "clientKey");
      String text = field(body, "body");
      Message message = clientKey == null ? null : byKey.get(clientKey);
      if (message == null) {
        if (text == null || text.isBlank()) return 400;
        List<Message> list = messages.computeIfAbsent(conversation, ignored -> new ArrayList<>());
        message = new Message(conversation, list.size() + 1, clientKey, text);
        list.add(message);
        if (clientKey != null) byKey.put(clientKey, message);
        stored[0] = " stored message " + message.sequence() + ": " + text;
      }
      send(exchange, 201, "application/json", message.json());
      return 201;
    }
    match = READ.matcher(path);
    if (match.matches()) {
      long sequence = Long.parseLong(number(body, "sequence"));
      reads.merge(match.group(1), sequence, Math::max);
      stored[0] = " read mark " + reads.get(match.group(1));
      return 204;
    }
    match = END.matcher(path);
    if (match.matches()) {
      if (!ended.add(match.group(1))) return 404;
      stored[0] = " call ended";
      return 204;
    }
    return 404;
  }

  private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String cookie(String header, String name) {
    for (String part : header.split(";")) {
      String item = part.trim();
      if (item.startsWith(name + "=")) return item.substring(name.length() + 1);
    }
    return null;
  }

  // The string value of a top-level field of a flat JSON object, or null.
  private static String field(String json, String name) {
    Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return value.find() ? value.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
  }

  private static String number(String json, String name) {
    Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(json);
    if (!value.find()) throw new IllegalArgumentException(name);
    return value.group(1);
  }

  private static String quote(String text) {
    return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
