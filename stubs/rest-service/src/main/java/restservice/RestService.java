/*
 * Stand-in for the service's REST endpoints, which 030's old client library
 * (com.aliyun.openservices.odps) talks to over HTTP. It listens on 127.0.0.1 and shares the
 * warehouse of the SDK stand-in (stubs/odps-sdk, system property odps.local.warehouse): SQL tasks
 * run there as SQLTasks over the warehouse's tables, MapReduce tasks on its local MapReduce host,
 * tables and volumes are its tables and volume folders; other task types are recorded on the
 * instance and succeed.
 */
package restservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.aliyun.odps.Warehouse;

/**
 * Routes projects/&lt;project&gt;/{instances, jobs, volumes, tables, resources, users, authorization} requests. Start
 * it with {@link #start(int, File)} (port 0 picks a free one; the directory becomes the SDK stand-in's
 * warehouse) or from the command line: {@code RestService [port] [warehouse-dir]}.
 */
public class RestService {

  private final HttpServer server;
  private final Instances instances = new Instances();
  private final AtomicInteger failures = new AtomicInteger();
  private final Map<String, String> userRoles = new ConcurrentHashMap<>();

  private RestService(int port) throws IOException {
    // Only the loopback address is bound, so unlike the public service this one answers requests
    // from the same machine alone.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static RestService start(int port, File warehouse) throws IOException {
    warehouse.mkdirs();
    System.setProperty(Warehouse.PROPERTY, warehouse.getAbsolutePath());
    return new RestService(port);
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args.length > 0 ? args[0]
                                                : System.getProperty("rest.service.port", "8080"));
    File dir = new File(args.length > 1 ? args[1]
                                        : Warehouse.root().toString());
    RestService service = start(port, dir);
    System.out.println("REST service stand-in on http://127.0.0.1:" + service.getPort()
                       + ", warehouse " + dir.getAbsolutePath());
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /**
   * The next n requests are answered with a 500 error, as a busy service would.
   */
  public void failNextRequests(int n) {
    failures.set(n);
  }

  public void stop() {
    server.stop(0);
    instances.shutdown();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      Response response;
      // Each request lowers the counter by one until it reaches zero, and it never goes below
      // zero. While the counter is above zero, the request gets a 500 before any routing, so the
      // warehouse is left unchanged. For example, after failNextRequests(2) the first two requests
      // fail and the third is routed.
      if (failures.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
        response = Response.error(500, "InternalServerError", "The service is busy.");
      } else {
        response = route(exchange);
      }
      send(exchange, response);
    } catch (Exception e) {
      send(exchange, Response.error(500, "InternalServerError", String.valueOf(e)));
    } finally {
      exchange.close();
    }
  }

  private Response route(HttpExchange exchange) throws Exception {
    String[] parts = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
    if (parts.length < 2 || !parts[0].equals("projects")) {
      return Response.error(404, "NoSuchObject", "Unknown resource.");
    }
    String project = parts[1];
    String method = exchange.getRequestMethod();
    Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
    String[] rest = Arrays.copyOfRange(parts, 2, parts.length);
    byte[] body = readBody(exchange.getRequestBody());
    if (rest.length == 0 && method.equals("GET")) {
      return Response.xml(200, "<Project><Name>" + Xml.escape(project) + "</Name></Project>");
    }
    String section = rest.length > 0 ? rest[0] : "";
    switch (section) {
      case "instances":
        return instances.handle(method, project, rest.length > 1 ? rest[1] : null, query, body,
                                "http://127.0.0.1:" + getPort());
      case "jobs":
        return instances.jobs(method, project, rest.length > 1 ? rest[1] : null, body);
      case "volumes":
        return new Volumes(com.aliyun.odps.Volumes.dir(project, "").toFile())
            .handle(method, Arrays.copyOfRange(rest, 1, rest.length), query, body);
      case "tables":
        return new Tables(project).handle(method, Arrays.copyOfRange(rest, 1, rest.length), query);
      case "resources":
        return new Resources(Warehouse.resourceDir(project).toFile())
            .handle(method, Arrays.copyOfRange(rest, 1, rest.length), body);
      case "users":
        return users(method, project, rest, query, body);
      case "authorization":
        if (method.equals("POST")) {
          // The token names the policy it was issued for.
          String policy = Xml.text(Xml.parse(body), "Query");
          String token = Base64.getUrlEncoder().withoutPadding()
              .encodeToString((UUID.randomUUID() + ":" + policy).getBytes(StandardCharsets.UTF_8));
          return Response.xml(200, "<Authorization><Result>" + token + "</Result></Authorization>");
        }
        break;
      default:
        break;
    }
    return Response.error(404, "NoSuchObject", "Unknown resource: " + String.join("/", parts));
  }

  /**
   * A user of a project and the roles granted to it (kept in memory; a user is known once a role
   * list was stored for it).
   */
  private Response users(String method, String project, String[] rest, Map<String, String> query,
                         byte[] body) throws Exception {
    if (rest.length != 2) {
      return Response.error(404, "NoSuchObject", "Unknown user resource.");
    }
    String key = project + "/" + rest[1];
    if (method.equals("PUT") && query.containsKey("roles")) {
      userRoles.put(key, new String(body, StandardCharsets.UTF_8));
      return Response.empty(200);
    }
    if (!method.equals("GET")) {
      return Response.error(405, "MethodNotAllowed", method);
    }
    if (query.containsKey("roles")) {
      return Response.xml(200, userRoles.getOrDefault(key, "<Roles></Roles>"));
    }
    if (!userRoles.containsKey(key)) {
      return Response.error(404, "NoSuchObject", "No such user: " + rest[1]);
    }
    return Response.xml(200, "<User><ID>" + Xml.escape(rest[1]) + "</ID></User>");
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> query = new LinkedHashMap<>();
    if (rawQuery == null || rawQuery.isEmpty()) {
      return query;
    }
    for (String pair : rawQuery.split("&")) {
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1),
                                                       StandardCharsets.UTF_8);
      query.put(key, value);
    }
    return query;
  }

  private static byte[] readBody(InputStream in) throws IOException {
    return in.readAllBytes();
  }

  private static void send(HttpExchange exchange, Response response) throws IOException {
    exchange.getResponseHeaders().set("x-odps-request-id", UUID.randomUUID().toString());
    for (Map.Entry<String, String> header : response.headers.entrySet()) {
      exchange.getResponseHeaders().set(header.getKey(), header.getValue());
    }
    byte[] bytes = response.body == null ? new byte[0]
                                         : response.body.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > 0) {
      exchange.getResponseHeaders().set("Content-Type", response.contentType);
    }
    exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
  }

  static String httpDate(Date date) {
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(date);
  }

  /**
   * Status, headers and body of an answer.
   */
  static class Response {

    final int status;
    final String body;
    final String contentType;
    final Map<String, String> headers = new LinkedHashMap<>();

    Response(int status, String body, String contentType) {
      this.status = status;
      this.body = body;
      this.contentType = contentType;
    }

    static Response xml(int status, String body) {
      return new Response(status, body, "application/xml");
    }

    static Response empty(int status) {
      return new Response(status, null, null);
    }

    static Response error(int status, String code, String message) {
      return xml(status, "<Error><Code>" + Xml.escape(code) + "</Code><Message>"
                         + Xml.escape(message) + "</Message></Error>");
    }

    Response header(String name, String value) {
      headers.put(name, value);
      return this;
    }
  }
}
