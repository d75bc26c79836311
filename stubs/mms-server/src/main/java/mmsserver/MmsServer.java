// Stand-in for the cloud migration service that the migration agent (020) takes its orders from. It
// speaks the paths of stubs/maxcompute-client on 127.0.0.1: it registers agents and attaches each new one
// to its one data source, hands out the queued actions (or NONE) once the agent has reset the source,
// answers a finished scan with an upload URL on itself, keeps the uploaded files and records every
// report the agent sends. Actions are queued from code (addAction) or with POST /admin/actions; the
// records are read back with reports() or GET /admin/reports.
package mmsserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MmsServer {
    static final String PREFIX = "/api/v1/mms";
    static final long SOURCE_ID = 1;
    private static final Pattern SOURCE_PATH = Pattern.compile(PREFIX + "/datasources/([^/]+)(/.*)");

    /** One recorded call of the agent: method, path below the API prefix, and its JSON body. */
    public static class Report {
        public final String method;
        public final String path;
        public final Map<String, Object> body;

        Report(String method, String path, Map<String, Object> body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final HttpServer server;
    private final String sourceType;
    private final Map<String, Object> sourceConfig = new ConcurrentHashMap<>();
    private final int maxTaskNum;
    private final Map<Long, String> agents = new ConcurrentHashMap<>();
    private final ConcurrentLinkedDeque<Map<String, Object>> actions = new ConcurrentLinkedDeque<>();
    private final List<Report> reports = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> authFiles = new ConcurrentHashMap<>();
    private volatile long attachedAgent = -1;
    private volatile String agentKey = "";
    private volatile boolean sourceReset;
    private volatile int polls;

    public MmsServer(int port, String sourceType, int maxTaskNum) throws IOException {
        this.sourceType = sourceType;
        this.maxTaskNum = maxTaskNum;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: MmsServer <port> <source type, e.g. HIVE> [max task num]");
            System.exit(1);
        }
        MmsServer s = new MmsServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 2);
        s.start();
        System.out.println("mms server stand-in on 127.0.0.1:" + s.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The source config the service holds for its data source; the agent's ini may override it. */
    public Map<String, Object> getSourceConfig() {
        return sourceConfig;
    }

    /** Queues one action: a map with "action" and the fields that action needs. */
    public void addAction(Map<String, Object> action) {
        actions.add(action);
    }

    public List<Report> reports() {
        return Collections.unmodifiableList(reports);
    }

    public byte[] getUpload(String fileName) {
        return uploads.get(fileName);
    }

    public void putAuthFile(String fileId, byte[] content) {
        authFiles.put(fileId, content);
    }

    public int getPolls() {
        return polls;
    }

    public boolean isSourceReset() {
        return sourceReset;
    }

    /**
     * No request is authenticated here; the cloud service turns away calls without a valid
     * signature.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            Object answer = route(method, path, in);
            if (answer == null) {
                send(ex, 404, Map.of("code", "NotFound", "message", "no such resource: " + path));
            } else {
                send(ex, 200, answer);
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, Map.of("code", "BadRequest", "message", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            send(ex, 500, Map.of("code", "InternalError", "message", String.valueOf(e)));
        }
    }

    private Object route(String method, String path, byte[] in) {
        if (path.startsWith("/uploads/") && "PUT".equals(method)) {
            uploads.put(path.substring("/uploads/".length()), in);
            return Map.of();
        }
        if (path.equals("/admin/actions") && "POST".equals(method)) {
            addAction(json(in));
            return Map.of();
        }
        if (path.equals("/admin/reports")) {
            return reports;
        }
        if (!path.startsWith(PREFIX)) {
            return null;
        }
        String sub = path.substring(PREFIX.length());
        if (sub.equals("/agents") && "POST".equals(method)) {
            Map<String, Object> req = json(in);
            if (req.get("agentName") == null) {
                throw new IllegalArgumentException("agentName is required");
            }
            record(method, sub, req);
            long id = agents.size() + 1L;
            agents.put(id, (String) req.get("agentName"));
            if (attachedAgent < 0) {
                attachedAgent = id;
                agentKey = UUID.randomUUID().toString();
            }
            return Map.of("data", id);
        }
        if (sub.startsWith("/agents/") && "GET".equals(method)) {
            long id = Long.parseLong(sub.substring("/agents/".length()));
            if (!agents.containsKey(id)) {
                return null;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("sourceId", id == attachedAgent ? SOURCE_ID : 0L);
            data.put("key", id == attachedAgent ? agentKey : null);
            return Map.of("data", data);
        }
        if (sub.startsWith("/authFiles/") && "GET".equals(method)) {
            byte[] content = authFiles.get(sub.substring("/authFiles/".length()));
            return content == null ? null : Map.of("data", Map.of("content", Base64.getEncoder().encodeToString(content)));
        }
        Matcher m = SOURCE_PATH.matcher(path);
        if (!m.matches() || !String.valueOf(SOURCE_ID).equals(m.group(1))) {
            return null;
        }
        String rest = m.group(2);
        if (rest.equals("/actions")) {
            polls++;
            return Map.of("data", nextInstruction(json(in)));
        }
        Map<String, Object> req = json(in);
        record(method, rest, req);
        if (rest.equals("/reset")) {
            sourceReset = true;
        }
        if (rest.startsWith("/scans/") && "SCAN_DONE".equals(req.get("status"))) {
            String fileName = "meta-" + rest.substring("/scans/".length()) + ".json";
            return Map.of("data", Map.of("url", "http://127.0.0.1:" + getPort() + "/uploads/" + fileName, "fileName", fileName));
        }
        return Map.of();
    }

    private Map<String, Object> nextInstruction(Map<String, Object> req) {
        Map<String, Object> ins = new LinkedHashMap<>();
        ins.put("sourceId", SOURCE_ID);
        ins.put("sourceType", sourceType);
        ins.put("agentKey", agentKey);
        ins.put("maxTaskNum", maxTaskNum);
        ins.put("sourceConfig", new HashMap<>(sourceConfig));
        ins.put("dstOdpsConfig", new HashMap<>());
        ins.put("action", "NONE");
        String key = (String) req.get("agentKey");
        if (key != null && !key.isEmpty() && !key.equals(agentKey)) {
            ins.put("action", "STOP_AGENT");
            ins.put("msg", "another agent holds this data source");
            return ins;
        }
        Map<String, Object> next = sourceReset ? actions.poll() : null;
        if (next != null) {
            ins.putAll(next);
        }
        return ins;
    }

    private void record(String method, String path, Map<String, Object> body) {
        reports.add(new Report(method, path, body));
    }

    private Map<String, Object> json(byte[] in) {
        if (in.length == 0) {
            return new HashMap<>();
        }
        Map<String, Object> m = gson.fromJson(new String(in, StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() { }.getType());
        return m == null ? new HashMap<>() : m;
    }

    private void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] out = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
