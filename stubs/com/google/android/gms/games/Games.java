// Stand-in for Google Play Games' entry point Games (not served here; see README.md):
// Games.Players and Games.RealTimeMultiplayer, with only the members called.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

public final class Games {
    public static final PlayersApi Players = new PlayersApi();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

    public static class PlayersApi {
        public Player getCurrentPlayer(GoogleApiClient client) {
            return client.getPlayer();
        }
    }
}
