package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's API server (news-api.example, service.example) and the publisher sites
 * its articles link to. The app reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so requests name the original host. It uses the JDK and Gson only.
 *
 * <p>Start: {@code java -cp target/classes:GSON_JAR apiserver.ApiServer [PORT]} from the project
 * root after the build (PORT 0 picks a free port; default 8765), or in-process with
 * {@link #start(int)} and {@link #stop()}.
 *
 * <p>System properties: {@value #DATA_DIR_PROPERTY} (data folder, default
 * {@value #DEFAULT_DATA_DIR} under the working directory) and {@value #CLOCK_OFFSET_PROPERTY}
 * (milliseconds added to the server's clock for the request time check; the JDK's server sets
 * every answer's Date header from the machine's clock itself).
 */
public final class ApiServer {
  public static final String DATA_DIR_PROPERTY = "apiserver.data";
  public static final String CLOCK_OFFSET_PROPERTY = "apiserver.clockOffsetMs";
  public static final String DEFAULT_DATA_DIR = "stubs/apiserver/data";
  public static final int DEFAULT_PORT = 8765;

  static final String API_HOST = "news-api.example";
  static final String SERVICE_HOST = "service.example";

  /** Must match app.data.loader.AuthHelper. */
  private static final String APP_KEY = "jallara-news-app-key-7c41e9d2b6";
  private static final String PARAM_TIME = "ts";
  private static final String PARAM_SIGNATURE = "sig";
  private static final long MAX_TIME_OFFSET_MS = 5 * 60 * 1000L;

  /** Reads whole numbers as longs, so times and sizes go back out exactly. */
  private static final Gson GSON =
      new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

  private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");
  private static final Pattern WORD_SPLIT = Pattern.compile("\\W|_");

  private final HttpServer server;
  private final ExecutorService executor;
  private final File dataDir;
  private volatile long clockOffsetMs;

  private ApiServer(int port, File dataDir) throws IOException {
    this.dataDir = dataDir;
    this.clockOffsetMs = Long.getLong(CLOCK_OFFSET_PROPERTY, 0L);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    executor = Executors.newFixedThreadPool(8, r -> {
      Thread thread = new Thread(r, "ApiServer");
      thread.setDaemon(true);
      return thread;
    });
    server.setExecutor(executor);
    server.createContext("/", this::handle);
  }

  /**
   * Starts a server on 127.0.0.1 with the data folder from the system properties.
   *
   * @param port the port, 0 for any free port
   */
  public static ApiServer start(int port) throws IOException {
    return start(port, new File(System.getProperty(DATA_DIR_PROPERTY, DEFAULT_DATA_DIR)));
  }

  /** Starts a server on 127.0.0.1 that serves the given data folder. */
  public static ApiServer start(int port, File dataDir) throws IOException {
    if (!new File(dataDir, "articles.json").isFile()) {
      throw new IOException("No articles.json in " + dataDir.getAbsolutePath());
    }
    ApiServer apiServer = new ApiServer(port, dataDir);
    apiServer.server.start();
    return apiServer;
  }

  /** The port the server listens on. */
  public int getPort() {
    return server.getAddress().getPort();
  }

  /** Stops the server at once. */
  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** Sets a difference between the server's clock and the machine's, in milliseconds. */
  public void setClockOffsetMs(long offsetMs) {
    clockOffsetMs = offsetMs;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    ApiServer apiServer = start(port);
    System.out.println("ApiServer listening on 127.0.0.1:" + apiServer.getPort()
        + " serving " + apiServer.dataDir.getAbsolutePath());
    System.out.flush();
    new CountDownLatch(1).await();
  }

  private long now() {
    return System.currentTimeMillis() + clockOffsetMs;
  }

  // ---------------------------------------------------------------------------------------------
  // Routing

  private void handle(HttpExchange exchange) throws IOException {
    try {
      URI uri = exchange.getRequestURI();
      String host = uri.getHost();
      if (host == null) {
        host = exchange.getRequestHeaders().getFirst("Host");
      }
      host = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
      String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
      Map<String, String> params = parseQuery(uri.getRawQuery());

      String method = exchange.getRequestMethod();
      if (!"GET".equals(method) && !"HEAD".equals(method)) {
        send(exchange, 405, "text/plain", "Method not allowed\n");
      } else {
        route(exchange, host, path, params);
      }
      log(exchange, host, path);
    } catch (RuntimeException | IOException e) {
      System.err.println("ApiServer: " + e);
      try {
        send(exchange, 500, "text/plain", "Server error\n");
      } catch (IOException | RuntimeException ignored) {
        // Headers were already sent.
      }
    } finally {
      exchange.close();
    }
  }

  private void route(HttpExchange exchange, String host, String path, Map<String, String> params)
      throws IOException {
    if (path.equals("/api/health/") || path.equals("/api/health")) {
      send(exchange, 200, "text/plain", "OK\n");
      return;
    }
    if (host.equals(API_HOST)) {
      routeApi(exchange, path, params);
    } else if (host.equals(SERVICE_HOST) || host.isEmpty()) {
      notFound(exchange);
    } else {
      routePublisher(exchange, host, path);
    }
  }

  private void routeApi(HttpExchange exchange, String path, Map<String, String> params)
      throws IOException {
    if (!path.endsWith("/") && path.startsWith("/api/")) {
      path = path + "/";
    }
    switch (path) {
      case "/api/articles/":
        if (checkSignature(exchange, params)) {
          articles(exchange, params);
        }
        return;
      case "/api/podcasts/":
        if (checkSignature(exchange, params)) {
          podcasts(exchange, params);
        }
        return;
      case "/api/ads/":
        ads(exchange, params);
        return;
      case "/api/script-whitelist/":
        if (checkSignature(exchange, params)) {
          sendFile(exchange, new File(dataDir, "script-whitelist.txt"),
              "text/plain; charset=utf-8");
        }
        return;
      default:
        break;
    }
    if (path.startsWith("/r/")) {
      // A moved image: the app's image downloader follows the redirect.
      exchange.getResponseHeaders().set("Location", "http://" + API_HOST + path.substring(2));
      send(exchange, 302, "text/plain", "Moved\n");
    } else if (path.startsWith("/images/")) {
      serveDataFile(exchange, "images", path.substring("/images/".length()), "image/png");
    } else if (path.startsWith("/audio/")) {
      serveDataFile(exchange, "audio", path.substring("/audio/".length()), "audio/mpeg");
    } else {
      notFound(exchange);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // API answers

  private void articles(HttpExchange exchange, Map<String, String> params) throws IOException {
    String order = params.getOrDefault("o", "PUB_DATE");
    if (!order.equals("PUB_DATE") && !order.equals("SCORE")) {
      send(exchange, 400, "text/plain", "Unknown order " + order + "\n");
      return;
    }
    String typeField = null;
    String type = params.get("t");
    if (type != null) {
      switch (type) {
        case "NEWS":
          typeField = "isNews";
          break;
        case "VIDEO":
          typeField = "isVideo";
          break;
        case "COMMENTARY":
          typeField = "isCommentary";
          break;
        default:
          send(exchange, 400, "text/plain", "Unknown type " + type + "\n");
          return;
      }
    }

    List<Map<String, Object>> result = new ArrayList<>();
    for (Map<String, Object> article : readItems("articles.json")) {
      if (typeField != null && !Boolean.TRUE.equals(article.get(typeField))) {
        continue;
      }
      if (matchesQuery(article, params.get("q"))) {
        result.add(article);
      }
    }
    Comparator<Map<String, Object>> byDate = Comparator.comparingDouble(a -> number(a, "pubDate"));
    if (order.equals("SCORE")) {
      result.sort(Comparator.<Map<String, Object>>comparingDouble(a -> number(a, "score"))
          .thenComparing(byDate).reversed());
    } else {
      result.sort(byDate.reversed());
    }
    sendJson(exchange, result);
  }

  private void podcasts(HttpExchange exchange, Map<String, String> params) throws IOException {
    List<Map<String, Object>> result = new ArrayList<>();
    for (Map<String, Object> podcast : readItems("podcasts.json")) {
      if (matchesQuery(podcast, params.get("q"))) {
        result.add(podcast);
      }
    }
    result.sort(Comparator.<Map<String, Object>>comparingDouble(a -> number(a, "pubDate"))
        .reversed());
    sendJson(exchange, result);
  }

  /**
   * The ad list for the device maker in {@code dmf}: an entry with a "dmf" list of makers is
   * only for those makers; that list is not sent.
   */
  @SuppressWarnings("unchecked")
  private void ads(HttpExchange exchange, Map<String, String> params) throws IOException {
    String maker = params.getOrDefault("dmf", "").toLowerCase(Locale.ROOT);
    List<Map<String, Object>> result = new ArrayList<>();
    for (Map<String, Object> ad : readItems("ads.json")) {
      Object makers = ad.remove("dmf");
      if (makers instanceof List && !((List<Object>) makers).contains(maker)) {
        continue;
      }
      result.add(ad);
    }
    sendJson(exchange, result);
  }

  /**
   * True without a query; else when a word of the query (split as the app's ContentQuery does)
   * is in the title or the source, ignoring case.
   */
  private static boolean matchesQuery(Map<String, Object> item, String query) {
    if (query == null) {
      return true;
    }
    String title = String.valueOf(item.get("title")).toLowerCase(Locale.ROOT);
    String source = String.valueOf(item.get("source")).toLowerCase(Locale.ROOT);
    for (String word : WORD_SPLIT.split(query)) {
      if (word.isEmpty()) {
        continue;
      }
      word = word.toLowerCase(Locale.ROOT);
      if (title.contains(word) || source.contains(word)) {
        return true;
      }
    }
    return false;
  }

  private static double number(Map<String, Object> item, String key) {
    Object value = item.get(key);
    return value instanceof Number ? ((Number) value).doubleValue() : 0;
  }

  private List<Map<String, Object>> readItems(String name) throws IOException {
    String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()),
        StandardCharsets.UTF_8);
    return GSON.fromJson(text, new TypeToken<List<Map<String, Object>>>() {}.getType());
  }

  // ---------------------------------------------------------------------------------------------
  // Signature, as in app.data.loader.AuthHelper

  /** Answers 400 and returns false unless the signature and the request time are good. */
  private boolean checkSignature(HttpExchange exchange, Map<String, String> params)
      throws IOException {
    String signature = params.get(PARAM_SIGNATURE);
    String time = params.get(PARAM_TIME);
    if (signature == null || time == null) {
      send(exchange, 400, "text/plain", "Missing signature or request time\n");
      return false;
    }
    long requestTime;
    try {
      requestTime = Long.parseLong(time);
    } catch (NumberFormatException e) {
      send(exchange, 400, "text/plain", "Bad request time\n");
      return false;
    }
    if (Math.abs(now() - requestTime) > MAX_TIME_OFFSET_MS) {
      send(exchange, 400, "text/plain", "Request time is more than five minutes off\n");
      return false;
    }
    byte[] expected = sign(params).getBytes(StandardCharsets.US_ASCII);
    if (!MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.US_ASCII))) {
      send(exchange, 400, "text/plain", "Bad signature\n");
      return false;
    }
    return true;
  }

  /** HMAC-SHA256 of all parameters but the signature, sorted by name as "k=v&k=v", Base64. */
  static String sign(Map<String, String> params) {
    StringBuilder canonical = new StringBuilder();
    for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
      if (entry.getKey().equals(PARAM_SIGNATURE)) {
        continue;
      }
      if (canonical.length() > 0) {
        canonical.append('&');
      }
      canonical.append(entry.getKey()).append('=').append(entry.getValue());
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(APP_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return Base64.getEncoder().encodeToString(
          mac.doFinal(canonical.toString().getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> params = new TreeMap<>();
    if (rawQuery == null || rawQuery.isEmpty()) {
      return params;
    }
    for (String pair : rawQuery.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
          URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return params;
  }

  // ---------------------------------------------------------------------------------------------
  // Publisher sites

  /** The page of an article whose link is on this host and path, and the scripts it names. */
  private void routePublisher(HttpExchange exchange, String host, String path)
      throws IOException {
    if (path.startsWith("/js/") && path.endsWith(".js")
        && FILE_NAME.matcher(path.substring(4)).matches()) {
      send(exchange, 200, "application/javascript",
          "/* " + host + path + " */\nwindow.loadedScripts = (window.loadedScripts || 0) + 1;\n");
      return;
    }
    for (Map<String, Object> article : readItems("articles.json")) {
      URI link = URI.create(String.valueOf(article.get("link")));
      if (host.equals(link.getHost()) && path.equals(link.getPath())) {
        send(exchange, 200, "text/html; charset=utf-8", articlePage(host, article));
        return;
      }
    }
    notFound(exchange);
  }

  /**
   * A small article page with a script from its own domain, one from a whitelisted host and one
   * from a host that is not whitelisted.
   */
  private static String articlePage(String host, Map<String, Object> article) {
    String[] labels = host.split("\\.");
    String root = labels.length >= 2
        ? labels[labels.length - 2] + "." + labels[labels.length - 1] : host;
    String title = html(String.valueOf(article.get("title")));
    String source = html(String.valueOf(article.get("source")));
    SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    String date = format.format(new Date((long) number(article, "pubDate")));
    return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n"
        + "<title>" + title + " - " + source + "</title>\n"
        + "<script src=\"http://static." + root + "/js/site.js\"></script>\n"
        + "<script src=\"http://cdn.widgets.example/js/widget.js\"></script>\n"
        + "<script src=\"http://ads.trackmore.example/js/track.js\"></script>\n"
        + "</head><body>\n"
        + "<h1>" + title + "</h1>\n"
        + "<p>" + source + ", " + date + "</p>\n"
        + "<img src=\"" + html(String.valueOf(article.get("imageUrl"))) + "\" alt=\"\">\n"
        + "<p>The full story from " + source + " would be here.</p>\n"
        + "</body></html>\n";
  }

  private static String html(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  // ---------------------------------------------------------------------------------------------
  // Responses

  private void serveDataFile(HttpExchange exchange, String folder, String name, String type)
      throws IOException {
    if (!FILE_NAME.matcher(name).matches()) {
      notFound(exchange);
      return;
    }
    sendFile(exchange, new File(new File(dataDir, folder), name), type);
  }

  private void sendFile(HttpExchange exchange, File file, String type) throws IOException {
    if (!file.isFile()) {
      notFound(exchange);
      return;
    }
    send(exchange, 200, type, Files.readAllBytes(file.toPath()));
  }

  private void sendJson(HttpExchange exchange, Object value) throws IOException {
    send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(value));
  }

  private void notFound(HttpExchange exchange) throws IOException {
    send(exchange, 404, "text/plain", "Not found\n");
  }

  private void send(HttpExchange exchange, int status, String type, String body)
      throws IOException {
    send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
  }

  private void send(HttpExchange exchange, int status, String type, byte[] body)
      throws IOException {
    Headers headers = exchange.getResponseHeaders();
    headers.set("Content-Type", type);
    if ("HEAD".equals(exchange.getRequestMethod())) {
      headers.set("Content-Length", Integer.toString(body.length));
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    // A positive length makes the server send Content-Length (0 would mean chunked).
    exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
    if (body.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }

  private void log(HttpExchange exchange, String host, String path) {
    System.out.println("ApiServer: " + exchange.getRequestMethod() + " " + host + path + " "
        + exchange.getResponseCode());
  }
}
