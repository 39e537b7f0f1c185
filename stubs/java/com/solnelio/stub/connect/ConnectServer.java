/*
 * ConnectServer: a small stand-in for the Connect server, which cannot be had. It is NOT that
 * server: it is written from the requests of the client in com.solnelio.android.connect
 * (ConnectManager, the managers in connect/manager) and answers them the way the client reads the
 * replies, on the JDK's com.sun.net.httpserver.
 *
 * Start:  java -cp <classes and gson> com.solnelio.stub.connect.ConnectServer PORT FOLDER  (README)
 * The client's address is the string resource defaultConnectServerUrl ("http://localhost:8080/"),
 * or "URL=..." given to ConnectClient.setConnectSettings. Tests start it in-process on a free port.
 *
 * Requests are POST /FAMILY/VERSION/COMMAND with one JSON object (deviceId, sessionId, key,
 * transactionId and the command's parameters); replies are one line of JSON with "status"
 * (SUCCESS, FAILURE, INVALID_DEVICE, INVALID_SESSION, INVALID_LICENSE, ...). A version the server
 * does not serve is refused with HTTP 406. Files are served by GET /files/PATH from the folder.
 *
 *  device/1/register, ack, update, validate   registers devices (gives deviceId and swyperId), keeps
 *                                             their properties
 *  session/1/create, validate, invalidate, poll   sessions; poll answers with the tasks that are due
 *  system/2/ping
 *  report/2/tracking, usage                   keeps the usage data it is sent (reports())
 *  license/1/request, fetch, ack              always refused with INVALID_LICENSE: no licence exists
 *  language/3/list, get, ack, status          the language packs in FOLDER/languages/NAME.zip, by the
 *                                             engine's language name (German.zip); get offers one
 *                                             (transaction id and url), ack compares the client's
 *                                             MD5 with that of the file as offered
 *  messaging/3/getNext, get, ack              the messages in FOLDER/messages/ID.json: subject, body,
 *                                             target, language, url, mode [SETTINGS|TOAST|NOTIFICATION];
 *                                             getNext with none left: SUCCESS without a messageId
 *  upgrade/2/check, ack, status               the first FOLDER/upgrade/*.apk, until a device reports
 *                                             INSTALL_COMPLETED
 *
 * Tasks due at a poll: each line of FOLDER/tasks.txt, MESSAGE_AVAILABLE while a message is not acked
 * by the device, UPGRADE_AVAILABLE while an upgrade is offered to it. FOLDER/timers.properties may
 * set defaultDelay, pollingFrequency and reportingFrequency (seconds), sent with session replies;
 * FOLDER/metrics.txt lists the metric names that report/2/tracking allows. The folder is read at each
 * request. Devices, sessions and reports live in memory only.
 */
package com.solnelio.stub.connect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ConnectServer {
    private static final Map<String, Integer> VERSIONS = new HashMap<String, Integer>();
    static {
        VERSIONS.put("device", 1);
        VERSIONS.put("session", 1);
        VERSIONS.put("system", 2);
        VERSIONS.put("report", 2);
        VERSIONS.put("license", 1);
        VERSIONS.put("language", 3);
        VERSIONS.put("messaging", 3);
        VERSIONS.put("upgrade", 2);
    }

    private static class Device {
        JsonObject properties;
        final Set<String> ackedMessages = new HashSet<String>();
        boolean upgraded;
    }

    private final File folder;
    private final HttpServer http;
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** The MD5 of the file each transaction offered, which its ack must match. */
    private final Map<String, String> transactions = new HashMap<String, String>();
    private final List<String> requests = new ArrayList<String>();
    private final List<JsonObject> reports = new ArrayList<JsonObject>();
    private int nextId = 1;
    private boolean log;

    /** Listens on port (0: a free one) and serves what folder holds. */
    public ConnectServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ConnectServer PORT FOLDER");
            System.exit(2);
        }
        ConnectServer server = new ConnectServer(Integer.parseInt(args[0]), new File(args[1]));
        server.log = true;
        server.start();
        System.out.println("Connect stand-in server at " + server.url() + " serving " + args[1]);
    }

    public ConnectServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address for the client's URL setting, ending in "/". */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    /** The paths requested so far, in order, such as "session/1/create" or "files/languages/de.zip". */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** The usage reports received, one object per metric. */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<JsonObject>(reports);
    }

    /** The server forgets every session, as after its restart. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        JsonObject reply;
        synchronized (this) {
            requests.add(path);
            if (log) {
                System.out.println(exchange.getRequestMethod() + " /" + path);
            }
            if (path.startsWith("files/")) {
                File file = new File(folder, path.substring("files/".length()));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
                return;
            }
            String[] parts = path.split("/");
            if (parts.length != 3 || !VERSIONS.containsKey(parts[0])) {
                reply = status("INVALID_COMMAND_FAMILY");
            } else if (!parts[1].equals(String.valueOf(VERSIONS.get(parts[0])))) {
                send(exchange, 406, "text/plain", new byte[0]);
                return;
            } else {
                JsonObject request;
                try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    JsonElement body = JsonParser.parseReader(in);
                    request = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
                } catch (RuntimeException e) {
                    request = null;
                }
                String host = exchange.getRequestHeaders().getFirst("Host");
                reply = request == null ? status("INVALID_REQUEST")
                        : answer(parts[0], parts[2], request, "http://" + host + "/files/");
            }
        }
        send(exchange, 200, "text/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String family, String command, JsonObject request, String files) throws IOException {
        if (family.equals("system")) {
            return command.equals("ping") ? with(status("SUCCESS"), "timestamp", text(request, "timestamp"))
                    : status("INVALID_COMMAND");
        }
        if (family.equals("device") && command.equals("register")) {
            String deviceId = "device-" + nextId++;
            Device device = new Device();
            device.properties = object(request, "deviceProperties");
            devices.put(deviceId, device);
            return with(with(status("SUCCESS"), "deviceId", deviceId), "swyperId", "swyper-" + deviceId);
        }
        String deviceId = text(request, "deviceId");
        Device device = devices.get(deviceId);
        if (device == null) {
            return status("INVALID_DEVICE");
        }
        if (family.equals("device")) {
            if (command.equals("update")) {
                device.properties = object(request, "deviceProperties");
            }
            return Arrays.asList("ack", "update", "validate").contains(command) ? status("SUCCESS") : status("INVALID_COMMAND");
        }
        if (family.equals("session") && command.equals("create")) {
            String sessionId = "session-" + nextId++;
            sessions.put(sessionId, deviceId);
            return timers(with(status("SUCCESS"), "sessionId", sessionId));
        }
        if (family.equals("session") && command.equals("invalidate")) {
            sessions.remove(text(request, "sessionId"));
            return status("SUCCESS");
        }
        if (!deviceId.equals(sessions.get(text(request, "sessionId")))) {
            return status("INVALID_SESSION");
        }
        switch (family + "/" + command) {
        case "session/validate":
            return status("SUCCESS");
        case "session/poll":
            return timers(with(status("SUCCESS"), "tasks", dueTasks(device)));
        case "license/request":
        case "license/fetch":
        case "license/ack":
            return status("INVALID_LICENSE");
        case "report/tracking":
            File metrics = new File(folder, "metrics.txt");
            return metrics.isFile() ? with(status("SUCCESS"), "metrics", lines(metrics)) : status("SUCCESS");
        case "report/usage":
            JsonArray data = request.has("data") && request.get("data").isJsonArray() ? request.getAsJsonArray("data") : new JsonArray();
            for (JsonElement report : data) {
                if (report.isJsonObject()) {
                    reports.add(report.getAsJsonObject());
                }
            }
            return status("SUCCESS");
        case "language/list":
            JsonArray languages = new JsonArray();
            for (File pack : files("languages", ".zip")) {
                languages.add(pack.getName().substring(0, pack.getName().length() - 4));
            }
            return with(status("SUCCESS"), "languageList", languages);
        case "language/get":
            File pack = new File(new File(folder, "languages"), text(request, "languageId") + ".zip");
            return pack.isFile() ? offer(pack, files + "languages/" + pack.getName()) : status("INVALID_LANGUAGE");
        case "language/ack":
        case "upgrade/ack":
            String offered = transactions.get(text(request, "transactionId"));
            if (offered == null) {
                return status("INVALID_TRANSACTION");
            }
            return status(offered.equals(text(request, "checksum")) ? "SUCCESS" : "FAILURE");
        case "language/status":
            return status("SUCCESS");
        case "messaging/getNext":
            for (File message : files("messages", ".json")) {
                if (!device.ackedMessages.contains(messageId(message))) {
                    return message(message);
                }
            }
            return status("SUCCESS");
        case "messaging/get":
            File message = new File(new File(folder, "messages"), text(request, "messageId") + ".json");
            return message.isFile() ? message(message) : status("INVALID_MESSAGE");
        case "messaging/ack":
            device.ackedMessages.add(text(request, "messageId"));
            return status("SUCCESS");
        case "upgrade/check":
            List<File> apks = files("upgrade", ".apk");
            return apks.isEmpty() || device.upgraded ? status("SUCCESS")
                    : offer(apks.get(0), files + "upgrade/" + apks.get(0).getName());
        case "upgrade/status":
            device.upgraded |= "INSTALL_COMPLETED".equals(text(request, "status"));
            return status("SUCCESS");
        default:
            return status("INVALID_COMMAND");
        }
    }

    private JsonArray dueTasks(Device device) throws IOException {
        File tasks = new File(folder, "tasks.txt");
        JsonArray due = tasks.isFile() ? lines(tasks) : new JsonArray();
        for (File message : files("messages", ".json")) {
            if (!device.ackedMessages.contains(messageId(message))) {
                due.add("MESSAGE_AVAILABLE");
                break;
            }
        }
        if (!device.upgraded && !files("upgrade", ".apk").isEmpty()) {
            due.add("UPGRADE_AVAILABLE");
        }
        return due;
    }

    private JsonObject timers(JsonObject reply) throws IOException {
        File file = new File(folder, "timers.properties");
        if (file.isFile()) {
            Properties timers = new Properties();
            try (Reader in = new FileReader(file)) {
                timers.load(in);
            }
            for (String name : timers.stringPropertyNames()) {
                reply.addProperty(name, timers.getProperty(name).trim());
            }
        }
        return reply;
    }

    private JsonObject offer(File file, String url) throws IOException {
        String transactionId = "transaction-" + nextId++;
        transactions.put(transactionId, md5(file));
        return with(with(status("SUCCESS"), "transactionId", transactionId), "url", url);
    }

    private JsonObject message(File file) throws IOException {
        JsonObject reply;
        try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
            reply = JsonParser.parseReader(in).getAsJsonObject();
        }
        reply.addProperty("messageId", messageId(file));
        reply.addProperty("status", "SUCCESS");
        return reply;
    }

    private static String messageId(File file) {
        return file.getName().substring(0, file.getName().length() - ".json".length());
    }

    private List<File> files(String dir, String suffix) {
        File[] all = new File(folder, dir).listFiles((d, name) -> name.endsWith(suffix));
        List<File> found = new ArrayList<File>(all == null ? Arrays.<File>asList() : Arrays.asList(all));
        found.sort(null);
        return found;
    }

    private static JsonArray lines(File file) throws IOException {
        JsonArray lines = new JsonArray();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static JsonObject status(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }

    private static JsonObject with(JsonObject reply, String name, String value) {
        reply.addProperty(name, value);
        return reply;
    }

    private static JsonObject with(JsonObject reply, String name, JsonArray value) {
        reply.add(name, value);
        return reply;
    }

    private static String text(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static JsonObject object(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }
}
