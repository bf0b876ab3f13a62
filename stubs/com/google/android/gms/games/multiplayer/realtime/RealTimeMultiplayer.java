// Stand-in for Google Play Games' real-time multiplayer (not served here; see README.md):
// an in-process room service with only the members called. create() puts the player in the
// room that waits for players (quick match); when it is full, each participant gets onRoomConnected,
// then onP2PConnected for each other one. A reliable message goes to the recipient's message
// listener; leave() gives the leaver onLeftRoom and the others onDisconnectedFromRoom.
// All callbacks run on the main thread, as Play services runs them.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class RealTimeMultiplayer {
    /** In the API's signature only: nothing here asks to be told of a sent message. */
    public interface ReliableMessageSentCallback {
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private Room waiting;
    private int lastToken;

    public synchronized void create(GoogleApiClient client, RoomConfig config) {
        if (waiting == null) {
            waiting = new Room("room" + (rooms.size() + 1), 1 + config.maxAutoMatchPlayers);
            rooms.put(waiting.getRoomId(), waiting);
        }
        final Room room = waiting;
        room.participants.put(participantId(client), config);
        if (room.participants.size() < room.capacity) {
            return;
        }
        waiting = null;
        for (final RoomConfig c : room.participants.values()) {
            post(new Runnable() {
                @Override
                public void run() {
                    c.roomUpdateListener.onRoomConnected(0, room);
                }
            });
        }
        for (final Map.Entry<String, RoomConfig> to : room.participants.entrySet()) {
            for (final String other : room.participants.keySet()) {
                if (!other.equals(to.getKey())) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            to.getValue().statusListener.onP2PConnected(other);
                        }
                    });
                }
            }
        }
    }

    public synchronized int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback,
            byte[] messageData, String roomId, String recipientParticipantId) {
        Room room = rooms.get(roomId);
        final RoomConfig to = room == null ? null : room.participants.get(recipientParticipantId);
        if (to == null || !room.participants.containsKey(participantId(client))) {
            return -1;
        }
        final RealTimeMessage message = new RealTimeMessage(messageData.clone());
        post(new Runnable() {
            @Override
            public void run() {
                to.messageListener.onRealTimeMessageReceived(message);
            }
        });
        return ++lastToken;
    }

    public synchronized void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
        final Room room = rooms.get(roomId);
        if (room != null && room.participants.remove(participantId(client)) != null) {
            for (final RoomConfig c : room.participants.values()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        c.statusListener.onDisconnectedFromRoom(room);
                    }
                });
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onLeftRoom(0, roomId);
            }
        });
    }

    static String participantId(GoogleApiClient client) {
        return "p_" + client.getPlayer().getPlayerId();
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
