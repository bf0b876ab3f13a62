package com.galsatix.mahjong3;

import com.galsatix.stubs.GameCore;
import com.galsatix.stubs.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (not a test): runs the game in its host here, Robolectric, against the server stand-in
 * started at the address setting, and shows its log and what it did.  mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        GameServer server = Game.startServer();
        try {
            Mahjong3 game = Game.start();
            Game.await(() -> GameCore.promoURL != null && game.rankManager.getResponse() != null);
            System.out.println("Mahjong3 signed in as " + Mahjong3.userName + ": rating " + Mahjong3.userScore
                    + ", rank " + game.rankManager.getRank(Mahjong3.userScore).rank
                    + ", promo \"" + GameCore.promoText + "\" " + GameCore.promoURL);
        } finally {
            server.stop();
        }
    }
}
