// Stand-in for Google Play Games' RoomConfig (not served here; see README.md): only the members called.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

public final class RoomConfig {
    private static final String MAX_PLAYERS = "max_automatch_players";

    final RoomUpdateListener roomUpdateListener;
    RealTimeMessageReceivedListener messageListener;
    RoomStatusUpdateListener statusListener;
    int maxAutoMatchPlayers;

    private RoomConfig(RoomUpdateListener listener) {
        roomUpdateListener = listener;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(new RoomConfig(listener));
    }

    /**
     * Only the maximum count goes into this bundle, and the minimum count and the bit mask are
     * dropped, whereas Play services' criteria bundle holds all three.
     */
    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt(MAX_PLAYERS, maxAutoMatchPlayers);
        return criteria;
    }

    public static final class Builder {
        private final RoomConfig config;

        private Builder(RoomConfig config) {
            this.config = config;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            config.messageListener = listener;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            config.statusListener = listener;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            config.maxAutoMatchPlayers = autoMatchCriteria.getInt(MAX_PLAYERS);
            return this;
        }

        public RoomConfig build() {
            return config;
        }
    }
}
