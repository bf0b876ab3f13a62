// Stand-in for Google Play Games' RoomUpdateListener (not served here; see README.md): only the callbacks made.
package com.google.android.gms.games.multiplayer.realtime;

public interface RoomUpdateListener {
    void onRoomConnected(int statusCode, Room room);

    void onLeftRoom(int statusCode, String roomId);
}
