/*
 * Stand-in for the game's score server, which can't be had here. It keeps the scores it is sent in
 * memory and answers the game's two requests (form POSTs to /GServ/serv) in the game's reply
 * format: "200", then records of a key, '=', the value's length in 4 bytes (big endian) and the
 * value.
 *   mode 0, submit a score (n name, s0 score, id the player's id when it has one):
 *           answers id (a new one when none was sent) and place (the zero-based rank of the score)
 *   mode 1, the best scores (count): answers up to count records name=score, best first
 * Run it on its own with: java stubs/ScoreServer.java [port]   (port 80 of the loopback by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    private record Score(String name, int points) {}

    private final List<Score> scores = new ArrayList<>();
    private int lastId = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ScoreServer scores = new ScoreServer();
        server.createContext("/GServ/serv", scores::handle);
        server.start();
        System.out.println("score server listening on port " + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.writeBytes("200".getBytes(StandardCharsets.ISO_8859_1));
        if ("0".equals(form.get("mode"))) {
            String id = form.containsKey("id") ? form.get("id") : Integer.toString(++lastId);
            Score score = new Score(form.getOrDefault("n", ""), Integer.parseInt(form.get("s0")));
            scores.add(score);
            long place = scores.stream().filter(s -> s.points() > score.points()).count();
            record(reply, "id", id);
            record(reply, "place", Long.toString(place));
        } else if ("1".equals(form.get("mode"))) {
            scores.stream().sorted(Comparator.comparingInt(Score::points).reversed())
                    .limit(Integer.parseInt(form.getOrDefault("count", "10")))
                    .forEach(s -> record(reply, s.name(), Integer.toString(s.points())));
        }
        exchange.sendResponseHeaders(200, reply.size());
        try (OutputStream out = exchange.getResponseBody()) {
            reply.writeTo(out);
        }
    }

    private static void record(ByteArrayOutputStream out, String key, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        out.writeBytes((key + "=").getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[] { (byte) (bytes.length >>> 24), (byte) (bytes.length >>> 16),
                (byte) (bytes.length >>> 8), (byte) bytes.length });
        out.writeBytes(bytes);
    }
}
