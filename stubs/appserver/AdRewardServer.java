// A small working replacement for the app server's GET /mobile/signin/adReward/awaitByUser: pays each user, named by the
// Bearer token, the next entry of a reward table given at start.
// Run: java appserver.AdRewardServer <port> <reward,reward,...>   e.g. 8787 100,50,20
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AdRewardServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("AdRewardServer listening on port " + server.getAddress().getPort());
    }

    /**
     * Starts the server on the loopback address. Port 0 takes a free port: read it from
     * getAddress().getPort(). The rewards are a comma-separated list.
     */
    public static HttpServer start(int port, String rewards) throws IOException {
        final String[] table = rewards.split(",");
        // How many rewarded ads each user has had; the server's one dispatcher thread uses it.
        final Map<String, Integer> counts = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobile/signin/adReward/awaitByUser", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
                send(exchange, 401, "{\"msg\":\"unauthorized\"}");
                return;
            }
            String user = auth.substring("Bearer ".length());
            int n = counts.getOrDefault(user, 0);
            counts.put(user, n + 1);
            String reward = table[Math.min(n, table.length - 1)];
            String nextReward = table[Math.min(n + 1, table.length - 1)];
            send(exchange, 200, "{\"data\":{\"status\":\"ok\",\"reward\":\"" + reward
                    + "\",\"nextReward\":\"" + nextReward + "\"}}");
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
