/*
 * Tests Mahjong3's start-up against the local game server: sign-in, loading the rating and syncing
 * it with the preferences, choosing a promo from the installed packages, saving a score after a
 * match, and looking up ranks by score. Each test starts a fresh server on the port of
 * MyLeaderBoard.ROOT_URL and stops it afterwards. The static promo fields are reset first because
 * they outlive a test.
 */
package com.galsatix.mahjong3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.galsatix.ratings.RankManager;
import com.galsatix.stubs.GameCore;
import com.galsatix.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Mahjong3Test {
    GameServer server;
    /**
     * The rating keeps score and needSync in this preferences file, so the tests set up and check
     * pending scores through it.
     */
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("RANK_PREF_NAME", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        server = Game.startServer();
        // GameCore.promoURL is what the await loops poll, so it starts as null for each test.
        GameCore.promoURL = null;
        PromoHelper.PromoURL = "market://details?id=com.galsatix.mahjong";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds packages to Robolectric's package manager, so the promo choice sees them as installed.
     */
    static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void startSignsInLoadsRatingPromoAndRanks() {
        Mahjong3 game = Game.start();

        assertSame(game, Mahjong3.getActivity());
        assertEquals("Player", Mahjong3.userName); // signed in through the Play Games stand-in
        // A player the server does not know gets 1000, and the next line waits for the server to
        // hold it.
        assertEquals(1000, Mahjong3.userScore); // unknown to the server: the default, sent to it
        Game.await(() -> Game.heldScore("player1") == 1000);
        Game.await(() -> GameCore.promoURL != null && game.rankManager.getResponse() != null);
        assertEquals("market://details?id=com.galsatix.spider1.free", GameCore.promoURL);
        assertEquals("Spider Solitaire", GameCore.promoText);
    }

    @Test
    public void ratingFromServerAndPendingScoreSent() throws Exception {
        // A stored score with needSync true acts as a result saved while offline, waiting to be
        // sent.
        prefs.edit().putBoolean("needSync", true).putInt("score", 1300).commit();
        Game.start(); // unknown to the server: the default goes first, the pending score after it
        assertEquals(1300, Mahjong3.userScore);
        // needSync turns false once the pending score has reached the server.
        Game.await(() -> !prefs.getBoolean("needSync", true));
        assertEquals(1300, Game.heldScore("player1"));

        // Without a pending sync the server's 1234 replaces the local value at start.
        Game.putScore("player1", "Player", 1234);
        Game.start();
        assertEquals(1234, Mahjong3.userScore);

        prefs.edit().putBoolean("needSync", true).putInt("score", 1500).commit();
        Game.start();
        assertEquals(1500, Mahjong3.userScore);
        Game.await(() -> !prefs.getBoolean("needSync", true));
        assertEquals(1500, Game.heldScore("player1"));
    }

    @Test
    public void serverDownRatingFromPreferencesPromoFromList() {
        // With the server down, the rating falls back to the stored 1377 and the promo still comes
        // from the local list.
        server.stop();
        prefs.edit().putInt("score", 1377).commit();
        install("com.galsatix.mahjong");

        Game.start();
        assertEquals(1377, Mahjong3.userScore);
        Game.await(() -> GameCore.promoURL != null);
        assertEquals("market://details?id=com.galsatix.solitaire1.free", GameCore.promoURL);
        assertEquals("Solitaire", GameCore.promoText);
    }

    @Test
    public void promotedAppInstalledPromotesFirstNotInstalled() {
        install("com.galsatix.spider1.free", "com.galsatix.mahjong", "com.galsatix.solitaire1.free");
        Game.start();
        Game.await(() -> "Mahjong 2".equals(GameCore.promoText));
        assertEquals("market://details?id=com.galsatix.mahjong2.free", GameCore.promoURL);
    }

    @Test
    public void scoreSavedAfterMatch() throws Exception {
        Game.putScore("player1", "Player", 1234); // so that the start sends no default score
        Mahjong3 game = Game.start();
        Mahjong3.userScore = 1100;
        // The preferences are written before this returns, since they are checked straight after;
        // the server copy is awaited.
        game.leaderBoard.sendMPScore();
        assertEquals(1100, prefs.getInt("score", 0));
        Game.await(() -> Game.heldScore("player1") == 1100);
    }

    @Test
    public void ranksByScoreRangeAlsoFromKeptCopy() {
        Mahjong3 game = Game.start();
        Game.await(() -> game.rankManager.getResponse() != null);
        RankManager kept = new RankManager(game.rankManager.getResponse().toString());
        for (RankManager ranks : new RankManager[] {game.rankManager, kept}) {
            // Score bands: 0 gives rank 1, 1000 and 1199 give 2, 1300 gives 3, and -1 and 2001
            // fall outside every band, giving null. The copy rebuilt from the response string must
            // agree.
            assertEquals(1, ranks.getRank(0).rank);
            assertEquals(2, ranks.getRank(1000).rank);
            assertEquals(2, ranks.getRank(1199).rank);
            assertEquals(3, ranks.getRank(1300).rank);
            assertNull(ranks.getRank(-1));
            assertNull(ranks.getRank(2001));
        }
        assertNull(new RankManager("").getRank(1000)); // no table: no rank
    }
}
