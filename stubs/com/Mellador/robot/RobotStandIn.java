// Stand-in for the robot (a device, not rebuilt here): it listens on 127.0.0.1 on the robot's
// ports, answers discovery with the name given on its command line, prints one line per command
// it receives and answers in the shape the app's reply handlers read. It has no robot logic.
package com.Mellador.robot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Ports: UDP 9027 discovery ("DISCOVER" is answered with the name; an empty name stays silent);
 * 9090 WebSocket (rosbridge JSON: each call_service gets a service_response with "service",
 * "result" true and "values"); 9030 HTTP JSON-RPC (each method gets "result": [true, params,
 * method]); 9026, 9028, 9029, 9030 (when not HTTP), 9040 and 8947 TCP (read and printed; a text
 * request that matches a reply rule is answered); 8080 HTTP camera (MJPEG stream and snapshots of one placeholder frame);
 * 8070 HTTP update server (answers the version given by -Drobot.version, default 99.0.0).
 * Reply rules come from replies/*.txt beside this file, one a line: "ws SERVICE VALUES-JSON",
 * "topic TOPIC MSG-JSON" (one publish answers a subscribe), "rpc METHOD RESULT-JSON" or
 * "tcp PORT REQUEST-PREFIX REPLY"; a ws rule whose values are "false" answers with "result": false.
 */
public class RobotStandIn {
    private static final int[] TCP_PORTS = {9026, 9028, 9029, 9030, 9040, 8947};

    private final String host;
    private volatile String name;
    private final Map<String, String> rules = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<AutoCloseable> closeables = new ArrayList<>();
    private WebSocketServer webSocket;
    private final List<HttpServer> httpServers = new ArrayList<>();
    private final byte[] frame;

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("robot.host", "127.0.0.1");
        RobotStandIn robot = start(args.length > 0 ? args[0] : "TonyPi_2.0", host);
        System.out.println("Robot stand-in \"" + robot.name + "\" listening on " + host);
        Thread.currentThread().join();
    }

    public static RobotStandIn start(String name, String host) throws IOException {
        RobotStandIn robot = new RobotStandIn(name, host);
        robot.open();
        return robot;
    }

    private RobotStandIn(String name, String host) throws IOException {
        this.name = name;
        this.host = host;
        Path dir = Paths.get("stubs/com/Mellador/robot/replies");
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.txt")) {
                for (Path file : files) {
                    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                        String rule = line.trim();
                        String[] parts = rule.split("\\s+", rule.startsWith("tcp ") ? 4 : 3);
                        if (!rule.startsWith("#") && parts.length >= 3) {
                            rules.put(String.join(" ", Arrays.copyOf(parts, parts.length - 1)), parts[parts.length - 1]);
                        }
                    }
                }
            }
        }
        // The camera only ever serves this one still frame, drawn once from the name given at
        // start; a later name() call does not redraw it. A real camera sends live pictures
        // instead.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x30, 0x60, 0x90));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.drawString("camera: " + name, 20, 120);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        frame = jpeg.toByteArray();
    }

    /** Sets a reply rule at run time, e.g. rule("ws /x/enter", "false"); a null reply removes it. */
    public void rule(String key, String reply) {
        if (reply == null) {
            rules.remove(key);
        } else {
            rules.put(key, reply);
        }
    }

    /** The lines printed so far, one per command received. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The name that discovery answers with from now on. */
    public void name(String name) {
        this.name = name;
    }

    /** Waits up to 5 s for a printed line that contains fragment; returns it, or null. */
    public String await(String fragment) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (String line : log()) {
                if (line.contains(fragment)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private void print(int port, String what) {
        String line = port + " " + what;
        log.add(line);
        System.out.println(line);
    }

    private void open() throws IOException {
        DatagramSocket udp = new DatagramSocket(9027, InetAddress.getByName(host));
        closeables.add(udp);
        daemon(() -> {
            byte[] buf = new byte[256];
            while (!udp.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                String query = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                print(9027, query);
                if (query.equals("DISCOVER") && !name.isEmpty()) {
                    byte[] answer = name.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            }
        });
        for (int port : TCP_PORTS) {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
            server.setReuseAddress(true);
            closeables.add(server);
            daemon(() -> {
                while (!server.isClosed()) {
                    Socket socket = server.accept();
                    daemon(() -> serveTcp(port, socket));
                }
            });
        }
        webSocket = new WebSocketServer(new InetSocketAddress(host, 9090)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                print(9090, message);
                String reply = answerWebSocket(message);
                if (reply != null) {
                    conn.send(reply);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        webSocket.setReuseAddr(true);
        webSocket.start();
        HttpServer camera = HttpServer.create(new InetSocketAddress(host, 8080), 0);
        camera.createContext("/", this::serveCamera);
        HttpServer update = HttpServer.create(new InetSocketAddress(host, 8070), 0);
        update.createContext("/", this::serveUpdate);
        for (HttpServer server : new HttpServer[] {camera, update}) {
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            server.start();
            httpServers.add(server);
        }
    }

    public void stop() {
        for (AutoCloseable closeable : closeables) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
        for (HttpServer server : httpServers) {
            server.stop(0);
        }
        try {
            webSocket.stop(100);
        } catch (InterruptedException ignored) {
        }
    }

    private String answerWebSocket(String message) {
        JsonObject request;
        try {
            request = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        String op = request.has("op") ? request.get("op").getAsString() : "";
        if (op.equals("subscribe") && rules.containsKey("topic " + request.get("topic").getAsString())) {
            JsonObject publish = new JsonObject();
            publish.addProperty("op", "publish");
            publish.add("topic", request.get("topic"));
            publish.add("msg", JsonParser.parseString(rules.get("topic " + request.get("topic").getAsString())));
            return publish.toString();
        }
        if (!op.equals("call_service")) {
            return null;
        }
        String service = request.get("service").getAsString();
        String values = rules.getOrDefault("ws " + service, "{}");
        JsonObject reply = new JsonObject();
        reply.addProperty("op", "service_response");
        reply.addProperty("service", service);
        if (request.has("id")) {
            reply.add("id", request.get("id"));
        }
        // Every call_service gets a success reply, whether or not a rule names the service, with
        // {} as its values by default. Nothing behind the service is run, so a reply here proves
        // neither that the real robot has that service nor that it would succeed there.
        reply.addProperty("result", !values.equals("false"));
        reply.add("values", values.equals("false") ? new JsonObject() : JsonParser.parseString(values));
        return reply.toString();
    }

    /** Port 9030 takes both JSON-RPC over HTTP and raw TCP bytes: an HTTP request is answered here. */
    private void serveRpc(String head, InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(head.getBytes(StandardCharsets.ISO_8859_1));
        while (!raw.toString(StandardCharsets.ISO_8859_1).contains("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                return;
            }
            raw.write(b);
        }
        String text = raw.toString(StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n") + 4;
        java.util.regex.Matcher length = java.util.regex.Pattern
                .compile("(?i)content-length: *(\\d+)").matcher(text.substring(0, headerEnd));
        int missing = (length.find() ? Integer.parseInt(length.group(1)) : 0) - (text.length() - headerEnd);
        raw.write(in.readNBytes(Math.max(missing, 0)));
        byte[] all = raw.toByteArray();
        String body = new String(all, headerEnd, all.length - headerEnd, StandardCharsets.UTF_8);
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String method = request.get("method").getAsString();
            JsonElement params = request.has("params") ? request.get("params") : new JsonArray();
            print(9030, method + " " + params);
            reply.add("id", request.get("id"));
            String rule = rules.get("rpc " + method);
            if (rule != null) {
                reply.add("result", JsonParser.parseString(rule));
            } else {
                JsonArray result = new JsonArray();
                result.add(true);
                result.add(params);
                result.add(method);
                reply.add("result", result);
            }
        } catch (RuntimeException e) {
            print(9030, "unreadable request " + body);
            JsonObject error = new JsonObject();
            error.addProperty("code", -32700);
            error.addProperty("message", "Parse error");
            reply.add("error", error);
        }
        byte[] answer = reply.toString().getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(answer);
        out.flush();
    }

    private void serveCamera(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().toString();
        print(8080, "GET " + query);
        if (query.contains("action=stream") || query.startsWith("/stream")) {
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // The stream stops after 600 parts sent 100 ms apart, so a viewer that stays
                // longer than about a minute sees it end. A camera that keeps filming goes on
                // sending.
                for (int i = 0; i < 600; i++) {
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length
                            + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(frame);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // The viewer went away.
            }
        } else {
            send(exchange, "image/jpeg", frame);
        }
    }

    private void serveUpdate(HttpExchange exchange) throws IOException {
        print(8070, "GET " + exchange.getRequestURI());
        // The update server answers with the same fixed version, read from -Drobot.version,
        // whatever path or query the request carries.
        String version = System.getProperty("robot.version", "99.0.0");
        String body = "{\"data\":{\"version\":\"" + version
                + "\",\"download_url\":\"https://www.vendor.example/app.apk\"}}";
        send(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveTcp(int port, Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                String text = new String(buf, 0, n, StandardCharsets.UTF_8);
                if (port == 9030 && text.startsWith("POST ")) {
                    serveRpc(new String(buf, 0, n, StandardCharsets.ISO_8859_1), in, out);
                    return;
                }
                boolean printable = text.chars().allMatch(c -> c >= 0x20 && c < 0x7f || c == '\n' || c == '\r' || c == '\t');
                print(port, printable ? text.trim() : hex(buf, n));
                // One answer per request: the rule with the longest matching prefix.
                String prefix = "tcp " + port + " ";
                String best = null;
                for (String key : rules.keySet()) {
                    if (printable && key.startsWith(prefix) && text.startsWith(key.substring(prefix.length()))
                            && (best == null || key.length() > best.length())) {
                        best = key;
                    }
                }
                if (best != null) {
                    out.write(rules.get(best).replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // The app closed the connection.
        }
    }

    private static String hex(byte[] buf, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X", buf[i] & 0xff));
        }
        return sb.toString();
    }

    private interface Task {
        void run() throws Exception;
    }

    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // Closed by stop().
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
