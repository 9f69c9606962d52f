// Stand-in for the TargetOne events API server, which these machines cannot reach: a small HTTP
// server on 127.0.0.1 that stores every event POSTed to it. The SDK reaches it through the
// targetone.api.url system property (see RequestQueueSingleton).
//   POST /rest/events/{tenant}/{eventType}                        -> 202, empty body
//   POST /bannerPortlet/events/{tenant}/{eventType}/{portletId}   -> 200, JSON made from the event
//   GET  /events                                                  -> the stored events, oldest first
// A body that is not a JSON object gets 400. Command line: EventsApiServer [port], 0 for any port.
package eventsapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EventsApiServer {
    private final HttpServer server;
    private final List<JsonObject> events = new ArrayList<>();

    private EventsApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static EventsApiServer start(int port) throws IOException {
        EventsApiServer eventsApiServer = new EventsApiServer(port);
        eventsApiServer.server.start();
        return eventsApiServer;
    }

    /** The value for the targetone.api.url setting, for example http://127.0.0.1:8089. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored events, oldest first: tenant, eventType, portletId (realtime only) and body. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.length == 1 && path[0].equals("events")) {
            JsonArray array = new JsonArray();
            events().forEach(array::add);
            reply(exchange, 200, array.toString());
            return;
        }
        boolean clickStream = path.length == 4 && path[0].equals("rest") && path[1].equals("events");
        boolean realtime = path.length == 5 && path[0].equals("bannerPortlet") && path[1].equals("events");
        if (!method.equals("POST") || !(clickStream || realtime)) {
            reply(exchange, 404, "");
            return;
        }
        JsonElement body;
        try {
            body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null || !body.isJsonObject()) {
            reply(exchange, 400, "");
            return;
        }
        JsonObject event = new JsonObject();
        event.addProperty("tenant", path[2]);
        event.addProperty("eventType", path[3]);
        if (realtime) {
            event.addProperty("portletId", path[4]);
        }
        event.add("body", body);
        synchronized (this) {
            events.add(event);
        }
        if (clickStream) {
            reply(exchange, 202, "");
        } else {
            JsonObject answer = new JsonObject();
            answer.addProperty("eventType", path[3]);
            answer.addProperty("portletId", path[4]);
            answer.add("eventData", body.getAsJsonObject().get("eventData"));
            reply(exchange, 200, answer.toString());
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        EventsApiServer eventsApiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Events API stand-in listening on " + eventsApiServer.url());
    }
}
