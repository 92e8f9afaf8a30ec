// Stands in for the scores server that GoalFetcher POSTs to; it is not that server.
// Run: java stubs/ScoresServer.java PORT FEED.xml LOGIN:PASSWORD ...
// It answers POST /nextgoal/live.php (form fields login and password) with "#" when the pair is
// not one of those given, else with the feed file as it is at that moment.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoresServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path feed = Path.of(args[1]);
        List<String> pairs = Arrays.asList(args).subList(2, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nextgoal/live.php", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] nameValue = field.split("=", 2);
                if (nameValue.length == 2) {
                    form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
            byte[] answer = pairs.contains(form.get("login") + ":" + form.get("password"))
                    ? Files.readAllBytes(feed) : "#".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Scores server on 127.0.0.1:" + port + ", feed " + feed);
    }
}
