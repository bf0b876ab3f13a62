// Stand-in for Google Play Games' RoomStatusUpdateListener (not served here; see README.md): only the callbacks made.
package com.google.android.gms.games.multiplayer.realtime;

public interface RoomStatusUpdateListener {
    void onP2PConnected(String participantId);

    void onDisconnectedFromRoom(Room room);
}
