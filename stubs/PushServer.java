/*
 * Stand-in for the push server, which can't be had here: getCategories.php answers the categories
 * of a plain file (one "id name" a line), setCategories.php keeps each email's choice in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer
{
    private final HttpServer server;
    private final Map<String, String> chosen = new ConcurrentHashMap<>();

    public PushServer(int port, String categoriesFile) throws IOException
    {
        StringBuilder json = new StringBuilder("[");
        for (String line : Files.readAllLines(Paths.get(categoriesFile), StandardCharsets.UTF_8))
        {
            String[] parts = line.trim().split(" ", 2);
            if (parts.length == 2)
            {
                json.append(json.length() > 1 ? "," : "").append("{\"id\":\"").append(parts[0])
                        .append("\",\"cat_name\":\"").append(parts[1].replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\"}");
            }
        }
        String categories = json.append("]").toString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/appandroid/getCategories.php", exchange -> reply(exchange, categories));
        server.createContext("/appandroid/setCategories.php", exchange ->
        {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&"))
            {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String email = query.get("email");
            if (email == null || email.isEmpty())
            {
                reply(exchange, "{\"status\":\"ERROR\"}");
                return;
            }
            chosen.put(email, query.getOrDefault("cat", ""));
            System.out.println("setCategories: " + query);
            reply(exchange, "{\"status\":\"SUCCESS\"}");
        });
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public String chosen(String email)
    {
        return chosen.get(email);
    }

    public void stop()
    {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
