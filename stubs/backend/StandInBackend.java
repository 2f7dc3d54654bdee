package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's back end (a server, not rebuilt here): a JDK HTTP server on this machine (127.0.0.1, a free
 * port) that keeps its own state. A sign-in reward is doubled once; the close ad is shown on the first ask only;
 * statistics events are recorded. Answers are {@code {"code": 0, "data": {...}}}, or {@code {"code": 1, "msg": ...}}.
 */
public class StandInBackend {

    private final HttpServer server;
    private final List<JSONObject> statistics = new CopyOnWriteArrayList<>();
    private boolean doubled;
    private boolean closeAdShown;

    private StandInBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static StandInBackend start() throws IOException {
        StandInBackend backend = new StandInBackend();
        backend.server.start();
        return backend;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * @return the statistics events received, oldest first
     */
    public List<JSONObject> getStatistics() {
        return statistics;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject answer(String path, JSONObject body) throws JSONException {
        JSONObject data = new JSONObject();
        switch (path) {
            case "/sign-in/double":
                if (doubled) {
                    return new JSONObject().put("code", 1).put("msg", "the reward is doubled already");
                }
                doubled = true;
                break;
            case "/sign-in/close-ad":
                data.put("isShow", closeAdShown ? 0 : 1);
                closeAdShown = true;
                break;
            case "/statistics":
                statistics.add(body);
                break;
            default:
                return new JSONObject().put("code", 1).put("msg", "no such path: " + path);
        }
        return new JSONObject().put("code", 0).put("data", data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(exchange.getRequestURI().getPath(), new JSONObject(body)).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            reply = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
