// Stand-in for Google Play Games' Room (not served here; see README.md): only the members called.
package com.google.android.gms.games.multiplayer.realtime;

import java.util.ArrayList;
import java.util.TreeMap;

public class Room {
    private final String roomId;
    final int capacity;
    /** The participants' listeners by participant id, in id order. */
    final TreeMap<String, RoomConfig> participants = new TreeMap<>();

    Room(String roomId, int capacity) {
        this.roomId = roomId;
        this.capacity = capacity;
    }

    public String getRoomId() {
        return roomId;
    }

    public ArrayList<String> getParticipantIds() {
        return new ArrayList<>(participants.keySet());
    }

    public String getParticipantId(String playerId) {
        return participants.containsKey("p_" + playerId) ? "p_" + playerId : null;
    }
}
