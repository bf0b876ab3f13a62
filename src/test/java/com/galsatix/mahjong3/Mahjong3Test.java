package com.galsatix.mahjong3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galsatix.stubs.GameCore;
import com.galsatix.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mahjong3Test {
    GameServer server;

    @Before
    public void setUp() throws Exception {
        server = Game.startServer();
        GameCore.promoURL = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startSignsInLoadsRatingPromoAndRanks() {
        Mahjong3 game = Game.start();

        assertSame(game, Mahjong3.getActivity());
        assertTrue(game.currentApiClient().isConnected());
        assertEquals("Player", Mahjong3.userName);
        assertEquals(1000, Mahjong3.userScore); // unknown to the server: the default, sent to it
        Game.await(() -> Game.heldScore("player1") == 1000);
        Game.await(() -> GameCore.promoURL != null && game.rankManager.getResponse() != null);
        assertEquals("market://details?id=com.galsatix.spider1.free", GameCore.promoURL);
        assertEquals("Spider Solitaire", GameCore.promoText);
    }
}
