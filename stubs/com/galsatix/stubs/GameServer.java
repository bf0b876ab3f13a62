// Stand-in for the game's server (leaders, scores, ranks, promo file; not reachable here, see
// README.md): in memory, on loopback, with the JDK's HTTP server. The rank tables and the promo
// file are read from its folder (stubs/server): ranks/<id>.json and promo/<name>.
package com.galsatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer implements HttpHandler {
    private static final Pattern SCORE = Pattern.compile("/leaders/score/leaderboard=([^/]*)/user=([^/]*)/");
    private static final Pattern ALL = Pattern.compile("/leaders/all/leaderboard=([^/]*)/user=([^/]*)/");
    private static final Pattern RANKS = Pattern.compile("/leaders/rank/get/(\\d+)");
    private static final Pattern PROMO = Pattern.compile("/promo/([\\w.-]+)");

    private final HttpServer server;
    private final File folder;
    /** Cards {"google_api","name","score"} by player, by leaderboard. */
    private final Map<String, Map<String, JSONObject>> boards = new HashMap<>();

    public GameServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher m;
        try {
            if (exchange.getRequestMethod().equals("POST") && path.equals("/leaders/score/set/")) {
                setScore(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                reply(exchange, 201, "{}");
            } else if ((m = SCORE.matcher(path)).matches()) {
                List<JSONObject> board = ranked(m.group(1));
                int at = indexOf(board, m.group(2));
                if (at < 0) {
                    reply(exchange, 404, "{}");
                } else {
                    reply(exchange, 200, board.get(at).toString());
                }
            } else if ((m = ALL.matcher(path)).matches()) {
                reply(exchange, 200, leaders(ranked(m.group(1)), m.group(2)).toString());
            } else if ((m = RANKS.matcher(path)).matches()) {
                sendFile(exchange, new File(folder, "ranks/" + m.group(1) + ".json"));
            } else if ((m = PROMO.matcher(path)).matches()) {
                sendFile(exchange, new File(folder, "promo/" + m.group(1)));
            } else {
                reply(exchange, 404, "");
            }
        } catch (Exception e) {
            reply(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private synchronized void setScore(JSONObject score) throws Exception {
        JSONObject card = new JSONObject();
        card.put("google_api", score.getString("google_api"));
        card.put("name", score.getString("name"));
        card.put("score", score.getInt("score"));
        String board = String.valueOf(score.getInt("leaderboard"));
        if (!boards.containsKey(board)) {
            boards.put(board, new LinkedHashMap<String, JSONObject>());
        }
        boards.get(board).put(card.getString("google_api"), card);
    }

    /** Copies of the board's cards, highest score first, each with its place. */
    private synchronized List<JSONObject> ranked(String board) throws Exception {
        List<JSONObject> cards = new ArrayList<>();
        if (boards.containsKey(board)) {
            for (JSONObject card : boards.get(board).values()) {
                cards.add(new JSONObject(card.toString()));
            }
        }
        cards.sort(Comparator.comparingInt((JSONObject card) -> card.optInt("score")).reversed());
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).put("place", i + 1);
        }
        return cards;
    }

    private static int indexOf(List<JSONObject> board, String user) {
        for (int i = 0; i < board.size(); i++) {
            if (board.get(i).optString("google_api").equals(user)) {
                return i;
            }
        }
        return -1;
    }

    /** The top five, then the one above the player (if any), the player, the one below (if any). */
    private static JSONArray leaders(List<JSONObject> board, String user) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(5, board.size()); i++) {
            out.put(board.get(i));
        }
        int at = indexOf(board, user);
        for (int i = Math.max(0, at - 1); at >= 0 && i <= Math.min(board.size() - 1, at + 1); i++) {
            out.put(board.get(i));
        }
        return out;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            reply(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, "");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
