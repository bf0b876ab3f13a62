// Stand-in for Google Play services' GoogleApiClient (not served here; see README.md):
// only the members this project calls. connect() signs in the player named by the
// settings games.player.id, games.player.name and games.player.image (plain defaults).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.Player;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public static class Builder {
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }

    private final ConnectionCallbacks callbacks;
    private Player player;

    GoogleApiClient(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void connect() {
        player = new Player(System.getProperty("games.player.id", "player1"),
                System.getProperty("games.player.name", "Player"), System.getProperty("games.player.image"));
        if (callbacks != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onConnected(null);
                }
            });
        }
    }

    /** The signed-in player, or null before connect(). */
    public Player getPlayer() {
        return player;
    }
}
