/*
 * The game's main activity, which ties Play Games sign-in, the rating and rank services, the promo
 * download and real-time quick matches to the GameCore entry points. onCreate builds the
 * GoogleApiClient, starts the promo download on its own thread and fetches ranks. onStart connects
 * the client, and onConnected then reads the player and builds the leaderboard, so leaderBoard and
 * playerId stay null until sign-in succeeds. For a match, startQuickGame asks for a room,
 * onRoomConnected picks the server or client role and starts a MultiplayerHelper, and room
 * callbacks and incoming messages are passed on to that helper. The static fields carry player and
 * opponent data that the tests read back.
 */
package com.galsatix.mahjong3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galsatix.ratings.MyLeaderBoard;
import com.galsatix.ratings.RankListener;
import com.galsatix.ratings.RankManager;
import com.galsatix.ratings.RatingInterface;
import com.galsatix.ratings.RatingsActivity;
import com.galsatix.stubs.GameCore;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.io.IOException;
import java.util.List;

// The game's activity. The board is drawn by the native game core; what it is handed goes to GameCore.
public class Mahjong3 extends Activity implements RatingInterface, GoogleApiClient.ConnectionCallbacks,
	RoomUpdateListener, RoomStatusUpdateListener, RealTimeMessageReceivedListener
{
	public static final String TAG="Mahjong3";
	public static final boolean TRACE=true;
	/**
	 * Used twice: as an int for MyLeaderBoard and as a decimal string in the extras for the
	 * ratings screen.
	 */
	public static final int LEADERBOARD_ID=3;

	/**
	 * Static player and opponent data; per the tests, the rating load fills userScore and the
	 * multiplayer set-up fills the opponent fields.
	 */
	public static String userName;
	public static String userImgHref;
	public static int userScore;
	public static String opponentName;
	public static int opponentScore;
	public static String opponentHref;
	public static int mpStatus;

	/**
	 * Set in onCreate, so it holds the most recently created instance and is null before any
	 * onCreate.
	 */
	private static Mahjong3 activity;

	public String mRoomId;
	String opponentId;
	GoogleApiClient client;
	String playerId;
	MyLeaderBoard leaderBoard;
	RankManager rankManager;
	MultiplayerHelper multiplayerHelper;
	ProgressDialog waitDialog;

	public static Mahjong3 getActivity()
	{
		return activity;
	}

	public GoogleApiClient currentApiClient()
	{
		return client;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity=this;
		// Only connection callbacks are registered; connect() waits for onStart, so nothing here
		// may use the signed-in player yet.
		client=new GoogleApiClient.Builder(this).addConnectionCallbacks(this).build();

		// Runs off the main thread so the network download does not hold up onCreate.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				PromoHelper.downloadPromo(Mahjong3.this);
			}
		}).start();

		rankManager=new RankManager();
		// The outcome is only logged here; the loaded table stays in rankManager, where the tests
		// read it through getResponse().
		rankManager.getRanks(new RankListener()
		{
			@Override
			public void onSeccess()
			{
				Log.d(TAG, "Ranks loaded");
			}

			@Override
			public void onFailure()
			{
				Log.d(TAG, "Ranks unavailable");
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		client.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Only reached after client.connect() succeeds, so the current player is available.
		Player player=Games.Players.getCurrentPlayer(client);
		playerId=player.getPlayerId();
		userName=player.getDisplayName();
		Log.d(TAG, "Signed in as "+userName);
		// leaderBoard exists only from here on; initRating dereferences it and would fail if
		// called before sign-in.
		leaderBoard=new MyLeaderBoard(this, LEADERBOARD_ID, playerId, userName);
		initRating();
	}

	@Override
	public void initRating()
	{
		leaderBoard.initRating();
	}

	public void showRatings()
	{
		Intent intent=new Intent(this, RatingsActivity.class);
		// RatingsActivity needs both extras; the tests show it finishes at once when they are
		// missing.
		intent.putExtra("google_api", playerId);
		intent.putExtra("leaderboardId", Integer.toString(LEADERBOARD_ID));
		startActivity(intent);
	}

	// =====================================================================
	// game core
	// =====================================================================
	public static void initMap(int level)
	{
		GameCore.initMap(level);
	}

	public static void setObtainedMessage(int count)
	{
		GameCore.setObtainedMessage(count);
	}

	public static void setMultiplayerGameState(int state)
	{
		GameCore.setMultiplayerGameState(state);
	}

	public static void cppUpdatePromo(String url, String text)
	{
		GameCore.updatePromo(url, text);
	}

	public void setRankGameType()
	{
		GameCore.setRankGameType();
	}

	public void startMPGame()
	{
		GameCore.startMPGame();
		stopWaiting();
	}

	// =====================================================================
	// multiplayer
	// =====================================================================
	public void startQuickGame()
	{
		// createAutoMatchCriteria(1, 1, 0) asks for exactly one auto-matched opponent with no
		// exclusive bitmask. builder(this) makes this activity receive onRoomConnected.
		RoomConfig config=RoomConfig.builder(this)
			.setMessageReceivedListener(this)
			.setRoomStatusUpdateListener(this)
			.setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(1, 1, 0))
			.build();
		Games.RealTimeMultiplayer.create(client, config);
	}

	@Override
	public void onRoomConnected(int statusCode, Room room)
	{
		mRoomId=room.getRoomId();
		// The room's participant id differs from the player id; in the tests player1 becomes
		// p_player1.
		String myId=room.getParticipantId(playerId);
		List<String> ids=room.getParticipantIds();
		// Assumes a two-person room: whichever of the two ids is not ours belongs to the opponent.
		opponentId=ids.get(0).equals(myId) ? ids.get(1) : ids.get(0);
		Log.d(TAG, "Room connected "+mRoomId+", opponent "+opponentId);

		multiplayerHelper=new MultiplayerHelper(this, client);
		// Both devices compare the same two ids, so they reach opposite roles without any message.
		// Example: p_player1 against p_zed matches up to 'p' versus 'z', so this side is server;
		// against p_abe, 'p' beats 'a' and it is client.
		if(myId.compareTo(opponentId)<0) multiplayerHelper.setUpAsServer();
		else multiplayerHelper.setUpAsClient();
		// startMultiplayer runs on its own thread rather than the room callback's thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				multiplayerHelper.startMultiplayer();
			}
		}).start();
	}

	@Override
	public void onP2PConnected(String participantId)
	{
		multiplayerHelper.isP2Pconnect=true;
	}

	@Override
	public void onRealTimeMessageReceived(RealTimeMessage message)
	{
		try
		{
			// A message that fails to parse is logged and dropped; the room stays open.
			multiplayerHelper.handleMessage(message.getMessageData());
		}
		catch (IOException e)
		{
			Log.e(TAG, "Bad multiplayer message", e);
		}
	}

	@Override
	public void onDisconnectedFromRoom(Room room)
	{
		multiplayerHelper.onDisconnectedFromRoom();
	}

	@Override
	public void onLeftRoom(int statusCode, String roomId)
	{
		multiplayerHelper.onLeftRoom();
	}

	public void sendMultiplayerMessage(byte[] message)
	{
		// Reliable message with no send callback, addressed only to the opponent; it needs mRoomId
		// and opponentId from onRoomConnected.
		Games.RealTimeMultiplayer.sendReliableMessage(client, null, message, mRoomId, opponentId);
	}

	public void sendMultiplayerMessageAndStart(byte[] message)
	{
		sendMultiplayerMessage(message);
		// The message goes out before the local game starts and the wait dialog closes.
		startMPGame();
	}

	public void leaveRoom()
	{
		Log.d(TAG, "leaveRoom "+mRoomId);
		// The null check makes repeated calls harmless; clearing mRoomId at once is what the tests
		// check after the room is lost.
		if(mRoomId!=null)
		{
			Games.RealTimeMultiplayer.leave(client, this, mRoomId);
			mRoomId=null;
		}
		// Dismisses the wait dialog even when there was no room to leave.
		stopWaiting();
	}

	public void startWaiting()
	{
		// Posted to the UI thread because helper threads call it; the dialog cannot be cancelled,
		// so only stopWaiting closes it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				waitDialog=new ProgressDialog(Mahjong3.this);
				waitDialog.setMessage("Please wait...");
				waitDialog.setCancelable(false);
				waitDialog.show();
			}
		});
	}

	void stopWaiting()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// waitDialog is null until the first startWaiting; afterwards the last dialog
				// shown is the one dismissed.
				if(waitDialog!=null) waitDialog.dismiss();
			}
		});
	}

	public void showRematchDenialDialog()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A null OK listener simply closes the dialog.
				new AlertDialog.Builder(Mahjong3.this)
					.setMessage("Your opponent refused the rematch.")
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		});
	}
}
