/*
 * Plays the game's real-time quick match against an Opponent, a second GoogleApiClient in the same
 * process that acts as the other device. Each message starts with a state byte, followed by ints,
 * single bytes and unterminated ASCII text. Opponent.send builds messages in that layout and
 * next() runs the main looper until one arrives. The tests cover set-up in both roles, in-play
 * counts, the rematch paths and losing the room. setUp resets the static GameCore and mpStatus
 * fields because they carry over between tests.
 */
package com.galsatix.mahjong3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.galsatix.stubs.GameCore;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The game in a room with an opponent that the test plays, as a second device would. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
    /**
     * Receives the opponent side's room callbacks; the list is a CopyOnWriteArrayList, so the
     * listener can add messages while the test removes them.
     */
    static class Opponent implements RoomUpdateListener, RoomStatusUpdateListener, RealTimeMessageReceivedListener {
        final GoogleApiClient client;
        final List<byte[]> received = new CopyOnWriteArrayList<>();
        Room room;
        boolean disconnected;

        /** Signs in as playerId and joins the game's quick match. */
        Opponent(String playerId) {
            // The id property is set only around connect(), so only this client signs in as it and
            // the game's later clients do not.
            System.setProperty("games.player.id", playerId);
            client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build();
            client.connect();
            System.clearProperty("games.player.id");
            // The same one-opponent auto-match criteria as startQuickGame, so the two clients are
            // matched into one room.
            Games.RealTimeMultiplayer.create(client, RoomConfig.builder(this).setMessageReceivedListener(this)
                    .setRoomStatusUpdateListener(this).setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(1, 1, 0)).build());
            Game.await(() -> room != null);
        }

        public void onRoomConnected(int statusCode, Room connected) {
            room = connected;
        }

        public void onLeftRoom(int statusCode, String roomId) {
        }

        public void onP2PConnected(String participantId) {
        }

        public void onDisconnectedFromRoom(Room lost) {
            disconnected = true;
        }

        public void onRealTimeMessageReceived(RealTimeMessage message) {
            received.add(message.getMessageData());
        }

        void send(int state, Object... parts) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Integers go out as 4-byte ints and Bytes as one byte; text and byte arrays have no
            // length prefix, so they must come last. Example: send(4, level, 1300, name) gives 1 +
            // 1 + 4 bytes, then the name.
            out.writeByte(state);
            for (Object part : parts) {
                if (part instanceof Integer) {
                    out.writeInt((Integer) part);
                } else if (part instanceof Byte) {
                    out.writeByte((Byte) part);
                } else {
                    out.write(part instanceof String ? ((String) part).getBytes(StandardCharsets.US_ASCII) : (byte[]) part);
                }
            }
            // p_player1 is the game's participant id, since the game signs in as player1.
            Games.RealTimeMultiplayer.sendReliableMessage(client, null, bytes.toByteArray(), room.getRoomId(), "p_player1");
        }

        DataInputStream next() {
            Game.await(() -> !received.isEmpty());
            // Messages are taken in arrival order.
            return new DataInputStream(new ByteArrayInputStream(received.remove(0)));
        }

        void leave() {
            Games.RealTimeMultiplayer.leave(client, this, room.getRoomId());
        }
    }

    static String rest(DataInputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() {
        // -1 and false mark GameCore values the game has not set yet.
        GameCore.level = GameCore.obtainedMessage = GameCore.multiplayerGameState = -1;
        GameCore.started = GameCore.ranked = false;
        Mahjong3.mpStatus = 0;
    }

    @After
    public void tearDown() {
        System.clearProperty("games.player.name");
        System.clearProperty("games.player.image");
    }

    /** The game as server (p_player1 sorts before p_zed) runs the set-up with the opponent; gives the level. */
    static byte serverSetUp(Opponent opponent) throws IOException {
        // Cleared so that the await below sees this round's start and not an earlier one.
        GameCore.started = false;
        DataInputStream in = opponent.next();
        // MAP_SELECT carries a level byte, the score and the name padded with asterisks to 20
        // characters: Player plus 14.
        assertEquals(3, in.readByte()); // MAP_SELECT
        byte level = in.readByte();
        assertTrue(level >= 0 && level <= 99);
        assertEquals(Mahjong3.userScore, in.readInt());
        assertEquals("Player**************", rest(in));
        // The MAP_CONFIRM reply echoes the level; the game goes on only when the level matches, as
        // wrongLevelBreaksConnection shows.
        opponent.send(4, level, 1300, MultiplayerHelper.getBytesUsername("Opponent"));
        in = opponent.next();
        assertEquals(5, in.readByte()); // IMG_EXCHAGE
        assertEquals(Mahjong3.userImgHref, rest(in));
        opponent.send(5, "http://img/opp.png");
        // The board starts only after both image hrefs have been exchanged.
        Game.await(() -> GameCore.started);
        assertEquals(level, GameCore.level);
        return level;
    }

    static Opponent match(Mahjong3 game, String opponentId) {
        game.startQuickGame();
        return new Opponent(opponentId);
    }

    @Test
    public void setUpAsServer() throws IOException {
        System.setProperty("games.player.image", "http://img/me.png");
        Mahjong3 game = Game.start();
        // Set to this value before the set-up; the test then expects a ranked game.
        Mahjong3.mpStatus = 32122;
        serverSetUp(match(game, "zed"));
        assertEquals("http://img/me.png", Mahjong3.userImgHref);
        assertEquals("Opponent", Mahjong3.opponentName);
        assertEquals(1300, Mahjong3.opponentScore);
        assertEquals("http://img/opp.png", Mahjong3.opponentHref);
        assertTrue(GameCore.ranked);
    }

    @Test
    public void setUpAsClientWithLongNameAndNoPicture() throws IOException {
        System.setProperty("games.player.name", "Abcdefghijklmnopqrstuvwxyz");
        Mahjong3 game = Game.start();
        Mahjong3.mpStatus = 32122;
        // p_abe sorts before p_player1, so here the game is the client and the test plays the
        // server.
        Opponent server = match(game, "abe");
        server.send(3, (byte) 42, 1250, MultiplayerHelper.getBytesUsername("Server"));
        DataInputStream in = server.next();
        assertEquals(4, in.readByte()); // MAP_CONFIRM
        assertEquals(42, in.readByte());
        assertEquals(Mahjong3.userScore, in.readInt());
        // The 26-letter name is cut to 17 characters plus three dots, 20 in all.
        assertEquals("Abcdefghijklmnopq...", rest(in));
        server.send(5, "http://img/srv.png");
        in = server.next();
        assertEquals(5, in.readByte());
        // With no image property, default is sent in place of an href.
        assertEquals("default", rest(in));
        assertEquals(42, GameCore.level);
        assertTrue(GameCore.started);
        assertTrue(GameCore.ranked);
        assertEquals("Server", Mahjong3.opponentName);
        assertEquals(1250, Mahjong3.opponentScore);
        assertEquals("http://img/srv.png", Mahjong3.opponentHref);
    }

    @Test
    public void wrongLevelBreaksConnection() throws IOException {
        Mahjong3 game = Game.start();
        Opponent client = match(game, "zed");
        DataInputStream in = client.next();
        in.readByte();
        // Confirming level + 1 makes the game end the room, so mRoomId is cleared.
        client.send(4, (byte) (in.readByte() + 1), 1300, MultiplayerHelper.getBytesUsername("Opponent"));
        Game.await(() -> client.disconnected);
        assertNull(game.mRoomId);
    }

    @Test
    public void gameMessagesInPlay() throws IOException {
        Mahjong3 game = Game.start();
        Opponent client = match(game, "zed");
        serverSetUp(client);
        MultiplayerHelper helper = game.multiplayerHelper;

        helper.sendGameMessage(17);
        DataInputStream in = client.next();
        assertEquals(0, in.readByte()); // PLAYING
        assertEquals(17, in.readInt());
        // A PLAYING count from the opponent reaches GameCore as the obtained message.
        client.send(0, 5);
        Game.await(() -> GameCore.obtainedMessage == 5);
        // A count of 0 from the opponent moves the helper to STATE_GAMEOVER; the game's own 0
        // afterwards gives STATE_WON.
        client.send(0, 0);
        Game.await(() -> helper.getState() == MultiplayerHelper.STATE_GAMEOVER);
        helper.sendGameMessage(0);
        assertEquals(MultiplayerHelper.STATE_WON, helper.getState());
    }

    @Test
    public void rematchInBothOrders() throws IOException {
        Mahjong3 game = Game.start();
        Opponent client = match(game, "zed");
        serverSetUp(client);

        // When the game asks first, a wait dialog shows until the opponent's REMATCH starts a new
        // set-up.
        game.multiplayerHelper.sendRematchMessage(); // the game asks first
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals(6, client.next().readByte()); // REMATCH
        client.send(6);
        serverSetUp(client);
        Game.await(() -> !wait.isShowing());

        // When the opponent asks first, the game sets multiplayerGameState to 1, and its own
        // request then starts the set-up.
        client.send(6); // the opponent asks first
        Game.await(() -> GameCore.multiplayerGameState == 1);
        game.multiplayerHelper.sendRematchMessage();
        serverSetUp(client);
    }

    @Test
    public void rematchRefusedBySelfOrOpponent() throws IOException {
        Mahjong3 game = Game.start();
        Opponent client = match(game, "zed");
        serverSetUp(client);
        // Declining sends BREAK_CONNECTION (7) and leaves, which disconnects the opponent and
        // clears mRoomId.
        game.multiplayerHelper.sendRematchDenialMessage();
        assertEquals(7, client.next().readByte()); // BREAK_CONNECTION
        Game.await(() -> client.disconnected);
        assertNull(game.mRoomId);

        // A new match with the same activity, which is not recreated after the earlier room ended.
        Opponent refusing = match(game, "zed");
        serverSetUp(refusing);
        game.multiplayerHelper.sendRematchMessage();
        refusing.next();
        // A refusal followed by leaving makes the game leave too and show the refusal alert.
        refusing.send(7);
        refusing.leave();
        Game.await(() -> game.mRoomId == null && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your opponent refused the rematch.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void roomLostInPlayBeforePlayOrLeft() throws IOException {
        Mahjong3 game = Game.start();
        Opponent client = match(game, "zed");
        serverSetUp(client);
        // Losing the room during play gives state 2, while losing it after MAP_SELECT but before
        // play gives state 3.
        client.leave();
        Game.await(() -> GameCore.multiplayerGameState == 2);

        // each time after the game's MAP_SELECT, so that no set-up thread outlives the test
        GameCore.multiplayerGameState = -1;
        Opponent leaving = match(game, "zed");
        leaving.next();
        leaving.leave();
        Game.await(() -> GameCore.multiplayerGameState == 3);

        GameCore.multiplayerGameState = -1;
        match(game, "zed").next();
        // The game leaving on its own during set-up also gives state 3 and clears mRoomId.
        game.leaveRoom();
        Game.await(() -> GameCore.multiplayerGameState == 3);
        assertNull(game.mRoomId);
    }
}
