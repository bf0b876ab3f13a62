package com.galsatix.mahjong3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsatix.ratings.MyLeaderBoard;
import com.galsatix.stubs.GameServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The game started as its host starts it, the server stand-in at the address setting, and waiting. */
final class Game {
    static GameServer startServer() throws IOException {
        return new GameServer(URI.create(MyLeaderBoard.ROOT_URL).getPort(), new File("stubs/server"));
    }

    /** Starts Mahjong3 and waits until it has signed in and loaded the player's rating. */
    static Mahjong3 start() {
        Mahjong3.userScore = 0;
        Mahjong3 game = Robolectric.buildActivity(Mahjong3.class).setup().get();
        await(() -> Mahjong3.userScore != 0);
        return game;
    }

    /** Runs the main thread until done holds (10 s at most): the game's callbacks run there. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Puts a player's score on the game's leaderboard through the server's POST. */
    static void putScore(String player, String name, int score) throws Exception {
        JSONObject card = new JSONObject().put("google_api", player).put("name", name)
                .put("leaderboard", Mahjong3.LEADERBOARD_ID).put("score", score);
        HttpURLConnection c = (HttpURLConnection) new URL(MyLeaderBoard.ROOT_URL + "leaders/score/set/").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(card.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 201) {
            fail("score not set");
        }
    }

    /** The player's score on the server, or -1 when it holds none. */
    static int heldScore(String player) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(MyLeaderBoard.ROOT_URL + "leaders/score/leaderboard="
                    + Mahjong3.LEADERBOARD_ID + "/user=" + player + "/").openConnection();
            if (c.getResponseCode() != 200) {
                return -1;
            }
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("score");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
