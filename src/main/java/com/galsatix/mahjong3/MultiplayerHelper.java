/*
 * Runs a two-player handshake and in-game messaging over a room connection, encoding each message
 * as a leading state byte followed by a payload that depends on that state. The server picks a
 * random level and sends it with its score and padded name. The client echoes the level with its
 * own score and name, and the server then sends its avatar href. The client replies with its href
 * while starting, and both sides then run the same level. During play each side sends an int
 * count, and the rematch and break-connection codes negotiate a new round or leaving the room;
 * currentState, level and isProcessing coordinate these steps.
 */
package com.galsatix.mahjong3;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MultiplayerHelper 
{ 
	private Context mContext;
	private GoogleApiClient client;
	/**
	 * Holds one of the STATE_ constants; it decides how handleMessage treats incoming messages and
	 * is itself written as the first byte of outgoing game messages.
	 */
	private byte currentState;
	/**
	 * Raised while a handshake step builds and sends its reply; handleMessage polls it before
	 * decoding, and volatile lets that polling loop see changes made on another thread.
	 */
	private volatile boolean isProcessing; 
	private boolean isServer = false;
	/**
	 * Chosen by the server in initMap and received by the client in readMap; -1 until then.
	 */
	private byte level;	
	/**
	 * Every username is sent as exactly this many characters: longer names are cut and shorter
	 * ones padded with '*'.
	 */
	public static final int lengthOfUsername=20;
	
	/**
	 * Ordinals are passed to Mahjong3.setMultiplayerGameState, so reordering changes the codes:
	 * leave is 0, rematch 1, opponentLeff 2, breakConnection 3.
	 */
	public enum MultiplayerGameState { leave,rematch,opponentLeff,breakConnection};
	
	/**
	 * Wire codes: the first byte of every message is one of these and handleMessage dispatches on
	 * it, so both peers must use the same values.
	 */
	static byte STATE_INIT = -1;
	static byte STATE_PLAYING = 0;
    static byte STATE_WON = 1;
    static byte STATE_GAMEOVER = 2;
    static byte STATE_MAP_SELECT=3;
    static byte STATE_MAP_CONFIRM=4;
    static byte STATE_IMG_EXCHAGE=5;
    static byte STATE_REMATCH=6;
    static byte BREAK_CONNECTION=7;
    /**
     * initMap draws levels from 0 to MaxLevel inclusive, and each level must fit the signed byte
     * used on the wire.
     */
    static byte MaxLevel=99;

	/**
	 * Polled by initGame on the server; the handshake starts only after this is set true
	 * elsewhere.
	 */
	public volatile boolean isP2Pconnect;
	  
	public boolean isServer() 
	{
		return isServer;
	}
	  
	public void setUpAsServer() 
	{
		isServer = true;
	}

	public void setUpAsClient() 
	{
		isServer = false;
	}
	
	public MultiplayerHelper(Context context,GoogleApiClient mGoogleApiClient) 
	{
		mContext=context;
		client=mGoogleApiClient;
		currentState=STATE_INIT;
		isProcessing=false;
		level=-1;
		isP2Pconnect=false;
	}
	
	public void startMultiplayer()
	{
		Log.d(Mahjong3.TAG, "startMultiplayerGame");			
		initGame();
	}
	     
	void initGame() 
	{
		// A null href becomes "default" so the later ASCII encoding has a string to work on.
		Mahjong3.userName=Games.Players.getCurrentPlayer(client).getDisplayName();
		Mahjong3.userImgHref=Games.Players.getCurrentPlayer(client).getHiResImageUrl();
		if( Mahjong3.userImgHref==null ) Mahjong3.userImgHref="default";
		if(isServer)	
		{
			// The server checks every 500 ms until the peer link is up; an interrupt abandons the
			// wait and leaves the room. The client does nothing here and waits for the server's
			// map message.
			while(!isP2Pconnect)
			{
				try
				{
					Log.i(Mahjong3.TAG, "P2P not yet connect");
					Thread.sleep(500);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
					Log.d(Mahjong3.TAG, "InterruptedException at the handleMessage");
					breakConnection();
					return;
				}
			} 
			initMap();
		}
		else
		{
			Log.d(Mahjong3.TAG, "Wait because isn't server");
		}
	}
	
	public void initMap()
	{
		//Generate level map
		System.out.println("initMap");					
		Random ran=new Random();
		// nextInt(100) gives 0..99, so for example 42 is sent as the single byte 42.
		level=(byte)ran.nextInt(MaxLevel+1);
		Log.d(Mahjong3.TAG, "selected level "+Integer.toString(level));
		
		isProcessing=true;
		currentState=STATE_MAP_SELECT;
		
		byte[] message;
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
	 	try 
	 	{
	 		// Layout: state byte 3, level byte, 4-byte big-endian score, then the 20-character
	 		// padded name in UTF-8.
	 		dos.writeByte(currentState);
	 		dos.writeByte(level);
	 		dos.writeInt(Mahjong3.userScore);
	 		dos.write(getBytesUsername(Mahjong3.userName));
		 }
	 	catch (Exception e) 
	 	{
 			Log.d(Mahjong3.TAG, "Don't send level!");
 			currentState=BREAK_CONNECTION;
 			breakConnection();
		}
	 	message=baos.toByteArray();
		Mahjong3.getActivity().sendMultiplayerMessage(message);
		
		isProcessing=false;
	}
	
	public void readMap(DataInputStream dis) throws Exception 
	{
		Log.i(Mahjong3.TAG, "readMap");
		
		isProcessing=true;
		currentState=STATE_MAP_CONFIRM;
		byte[] message;
		
		// Fields are read in the server's order; ByteArrayInputStream reports the unread count
		// through available(), so the loop takes every remaining byte as the name.
		level=dis.readByte();
		int incomingRating=dis.readInt();
		List<Byte> list = new ArrayList<Byte>();
		while (dis.available() != 0) 
		{	
			list.add(dis.readByte());
		}
		byte[] incomingBytesUsername = getArray(list);
		Mahjong3.opponentName=getUsernameFromBytes(incomingBytesUsername);
		Mahjong3.opponentScore=incomingRating;
		
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
	 	try 
	 	{
	 		// The reply echoes the received level under STATE_MAP_CONFIRM with the client's own
	 		// score and name, and the server checks that level before going on.
	 		dos.writeByte(currentState);
	 		dos.writeByte(level);
	 		dos.writeInt(Mahjong3.userScore);
	 		dos.write(getBytesUsername(Mahjong3.userName));
		 }
	 	catch (Exception e) 
	 	{
 			Log.d(Mahjong3.TAG, "Don't read level!");
 			currentState=BREAK_CONNECTION;
 			breakConnection();
		}
	 	message=baos.toByteArray();
	 	
	 	
		Mahjong3.getActivity().sendMultiplayerMessage(message);
	 	
		isProcessing=false;
	}
	
	public void readImg(DataInputStream dis) throws Exception 
	{
		Log.i(Mahjong3.TAG, "readImg");
		
		isProcessing=true;
		// This is the client's last handshake step: the rest of the server's message is its href,
		// and the level is then built locally.
		currentState=STATE_IMG_EXCHAGE;
		byte[] message;
		
		List<Byte> list = new ArrayList<Byte>();
		while (dis.available() != 0) 
		{	
			list.add(dis.readByte());
		}
		byte[] incomingBytesHref = getArray(list);
		Mahjong3.opponentHref=getHrefFromBytes(incomingBytesHref);
		Log.d(Mahjong3.TAG, "opponent href = "+Mahjong3.opponentHref);
		
		Mahjong3.initMap(level);
		
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
	 	try 
	 	{
	 		dos.writeByte(currentState);
	 		Log.d(Mahjong3.TAG, " clent send "+Mahjong3.userImgHref);
	 		
	 		// The href travels as raw ASCII with no length prefix, and the receiver takes all
	 		// remaining bytes.
	 		dos.write(Mahjong3.userImgHref.getBytes(Charset.forName("ASCII")));
		 }
	 	catch (Exception e) 
	 	{
 			Log.d(Mahjong3.TAG, "Don't send img!");
 			currentState=BREAK_CONNECTION;
 			breakConnection();
		}
	 	message=baos.toByteArray();
	 	
	 
			// The reply goes through the call that also starts the game, and only afterwards does
			// the client switch to STATE_PLAYING.
			Mahjong3.getActivity().sendMultiplayerMessageAndStart(message);
		
	 		
	 	currentState=STATE_PLAYING;	
		isProcessing=false;
	}
	
	public void sendImg(DataInputStream dis) throws Exception 
	{
		Log.i(Mahjong3.TAG, "sendImg");
		
		// On the server this sends only state byte 5 and its href; the server reaches
		// STATE_PLAYING when the client's href reply arrives.
		isProcessing=true;
		currentState=STATE_IMG_EXCHAGE;
		byte[] message;
		
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);	 	
	 	try 
	 	{
	 		dos.writeByte(currentState);
	 		Log.d(Mahjong3.TAG, " server send "+Mahjong3.userImgHref);
	 		Log.d(Mahjong3.TAG, Integer.toString(Mahjong3.userImgHref.getBytes(Charset.forName("ASCII")).length));
	 		dos.write(Mahjong3.userImgHref.getBytes(Charset.forName("ASCII")));
	 		
		 }
	 	catch (Exception e) 
	 	{
 			Log.d(Mahjong3.TAG, "Don't send img from server!");
 			currentState=BREAK_CONNECTION;
 			breakConnection();
		}
	 	message=baos.toByteArray();
		Mahjong3.getActivity().sendMultiplayerMessage(message);
		
		isProcessing=false;
	}
	
	
	
	  
	public void handleMessage(byte[] message) throws IOException 
	{
		// Blocks the calling thread in 100 ms sleeps while a handshake step runs; an interrupt is
		// logged and the wait continues.
		while(isProcessing==true)
		{
			try
			{
				Log.i(Mahjong3.TAG, "processing "+Boolean.toString(isProcessing));
				Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
				Log.d(Mahjong3.TAG, "InterruptedException at the handleMessage");
			}
		}
		byte incomingState;
		
		ByteArrayInputStream bais= new ByteArrayInputStream(message);
		DataInputStream dis=new DataInputStream(bais);
		incomingState=dis.readByte();
		Log.d(Mahjong3.TAG, "IncomingState "+incomingState);
		
		if (incomingState == STATE_PLAYING) // Game playing
		{  	
			//Update only if enemy reproduced
			if(currentState==STATE_MAP_CONFIRM)
			{
				// While this side is still in STATE_MAP_CONFIRM, a playing message only moves it
				// to playing, and its int payload is not read.
				currentState=STATE_PLAYING;
			}
			else
			{
				//Update your game control
				int opponentDices = dis.readInt();			
				// Otherwise the payload is the opponent's count from sendGameMessage; zero moves
				// this side to STATE_GAMEOVER, matching STATE_WON on the sender.
				Mahjong3.setObtainedMessage(opponentDices);
				//Check if not resource
				if (opponentDices == 0)
				{
					currentState = STATE_GAMEOVER;
				}
			}
		} 
		//2.read map				
		else if(incomingState ==STATE_MAP_SELECT && isServer==false)
		{
			try
			{
				Log.d(Mahjong3.TAG, "Attempt to read map");
				readMap(dis);	
				
				try
				{
					// After replying, the client handler holds for two seconds before returning;
					// an interrupt here leaves the room.
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{	
					e.printStackTrace();
		 			Log.d(Mahjong3.TAG, "InterruptedException");
		 			currentState=BREAK_CONNECTION;
		 			breakConnection();
				}
			}	
			catch (Exception e) 
	 		{
				e.printStackTrace();
	 			Log.d(Mahjong3.TAG, "Don't read map!");
	 			currentState=BREAK_CONNECTION;
	 			breakConnection();
			}
		}
		//3.Send href 			
		else if(incomingState==STATE_MAP_CONFIRM && isServer ==true)
		{
			byte incomingLevel=dis.readByte();
			
			Log.d(Mahjong3.TAG, "incomingLevel = "+incomingLevel);
			
			// The server continues only if it still awaits the confirm and the echoed level
			// matches, e.g. it sent 42 and got 42 back; anything else leaves the room.
			if(currentState==STATE_MAP_SELECT && level==incomingLevel)
			{
				Log.d(Mahjong3.TAG, "startImgExchange()");	
				//get rating from client
				int incomingRating=dis.readInt();
				List<Byte> list = new ArrayList<Byte>();
				while (dis.available() != 0) 
				{	
					list.add(dis.readByte());
				}
				byte[] incomingBytesUsername = getArray(list);
				Mahjong3.opponentName=getUsernameFromBytes(incomingBytesUsername);
				Mahjong3.opponentScore=incomingRating;
				//send href to client
				try 
				{
					// A failure to send the href is only logged, unlike the other steps.
					sendImg(dis);
			 	} 
				catch (Exception e) 
		 		{
		 			Log.d(Mahjong3.TAG, "Don't send server userHref");				
				}
			}
			else
			{
				Log.d(Mahjong3.TAG, "CurrentState!=STATE_MAP_SELECT || MapNumber!=IncomingMapNumber");
				currentState=BREAK_CONNECTION;
	 			breakConnection();
			}
		}
		//4.Read href
		else if(incomingState==STATE_IMG_EXCHAGE && isServer==false)
		{
			// When mpStatus holds this value, the activity switches to its rank game type before
			// the href is read.
			if(Mahjong3.mpStatus==32122) Mahjong3.getActivity().setRankGameType();
			try
	 		{
				readImg(dis);
			} 
			catch (Exception e) 
	 		{
	 			Log.d(Mahjong3.TAG, "Don't read href form server");
			}
		}
		else if(incomingState==STATE_IMG_EXCHAGE && isServer==true)
		{
			if(Mahjong3.mpStatus==32122) Mahjong3.getActivity().setRankGameType();
			// In the server's finishing step the flag stays raised while the client's href is
			// read, then the level is built and the game is started on this side.
			isProcessing=true;
			
			List<Byte> list = new ArrayList<Byte>();
			while (dis.available() != 0) 
			{	
				list.add(dis.readByte());
			}
			byte[] incomingBytesHref = getArray(list);
			Mahjong3.opponentHref=getHrefFromBytes(incomingBytesHref);
			Log.d(Mahjong3.TAG, "opponent href = "+Mahjong3.opponentHref);
			
			
			isProcessing=false;
			Mahjong3.initMap(level);
			Mahjong3.getActivity().startMPGame();
			currentState=STATE_PLAYING;
		}
		
		//5.waiting command or rematch	
		else if(incomingState==STATE_REMATCH)
		{
			// A rematch needs both players: the first request only moves the receiver into
			// STATE_REMATCH and informs the UI, and the server builds a new map once it is in that
			// state and a further request arrives.
			Log.d(Mahjong3.TAG, "opponent waiting rematch....");
			//need negotiations of the leave or the rematch
			waitingCommandOrRematch();
		}
		//6.Exit From Room
		else if(incomingState==BREAK_CONNECTION)
		{
			// The room is left only if one is still recorded; a denial dialog is shown when this
			// side had asked for a rematch.
			if(Mahjong3.getActivity().mRoomId!=null)
			{
				Mahjong3.getActivity().leaveRoom();
				
				if(currentState==STATE_REMATCH) 
				{
					Mahjong3.getActivity().showRematchDenialDialog();
				}
			}
		}
	}
	  
	public void sendRematchDenialMessage()
	{
		byte[] message;		
	
	 	ByteArrayOutputStream baos= new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
	 	try 
	 	{
	 		dos.writeByte(BREAK_CONNECTION);		 	
	 	}
	 	catch (Exception e) 
	 	{
 			Log.d(Mahjong3.TAG, "Don't send Message!");
 			currentState=BREAK_CONNECTION;
 			
		}

	 	Log.d(Mahjong3.TAG, "Sending Message!");
	 	message=baos.toByteArray();
	 	
		Mahjong3.getActivity().sendMultiplayerMessage(message);
	 	// The single BREAK_CONNECTION byte is sent before leaving, so the peer can show its denial
	 	// dialog.
	 	Mahjong3.getActivity().leaveRoom();
	}
	  
	public void waitingCommandOrRematch()
	{
		// Example: the client asks first and the server enters STATE_REMATCH here; when the server
		// player then asks, sendRematchMessage sees that state and calls initMap directly.
		if(currentState==STATE_REMATCH && isServer==true)
		{
			Log.d(Mahjong3.TAG, "InitMap as server at remath");						
			initMap();
		}
		else
		{
			currentState=STATE_REMATCH;
			Log.d(Mahjong3.TAG, "Switched in state STATE_REMATCH");	
			Mahjong3.setMultiplayerGameState(MultiplayerGameState.rematch.ordinal());
		}
	}
	
	public void sendRematchMessage()
	{
		Log.d(Mahjong3.TAG, "sendRematchMessage");	
		Mahjong3.getActivity().startWaiting();
		// Only the server builds the new map; a client already in STATE_REMATCH resends the
		// request, and the server, now in STATE_REMATCH, answers it with initMap.
		if(currentState==STATE_REMATCH && isServer==true)
		{
			Log.d(Mahjong3.TAG, "InitMap as server at remath and sendRematchMessage void");	
			initMap();

		}
		else
		{
			currentState=STATE_REMATCH;
			
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
		 	try 
		 	{
		 		dos.writeByte(currentState);
			 }
		 	catch (Exception e) 
		 	{
		 		Log.d(Mahjong3.TAG, "Don't send rematch!");
		 		currentState=BREAK_CONNECTION;
		 		breakConnection();
			}
		 	byte[] message=baos.toByteArray();
			Mahjong3.getActivity().sendMultiplayerMessage(message);	
		}
	}
	
	public void sendGameMessage(int message)
	{
		byte[] mMsgBuf;
		
	
	 	ByteArrayOutputStream baos= new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
	 	try 
	 	{
	 		// Layout: current state byte then the int; a value of 0 marks the end on both sides,
	 		// as STATE_WON here and STATE_GAMEOVER on the receiver.
	 		dos.writeByte(currentState);
	 		dos.writeInt(message);		 	
	 	}
	 	catch (Exception e) 
	 	{
	 		Log.d(Mahjong3.TAG, "Don't send Message!");
	 		currentState=BREAK_CONNECTION;
	 		breakConnection();
		}

	 	Log.d(Mahjong3.TAG, "Sending Message !");
	 	mMsgBuf=baos.toByteArray();
	 		
			Mahjong3.getActivity().sendMultiplayerMessage(mMsgBuf);
	 	 
		if (message == 0)
		{
			currentState = STATE_WON;			
		}
	}
	
	public int getState()
	{
		return currentState;
	}
	  
	public static void breakConnection()
	{
		 Mahjong3.getActivity().leaveRoom();
	}
	
	public static byte[] getBytesUsername(String input)
	{
		String output;
		// Example: "Bob" becomes "Bob" plus 17 '*', a 25-character name keeps 17 characters plus
		// "...", and exactly 20 characters pass unchanged. Length counts chars, so the UTF-8 byte
		// count can exceed 20.
		if(input.length()>lengthOfUsername)
			output=input.substring(0, lengthOfUsername-3)+"...";
		else
			output=input+repeat("*", lengthOfUsername-input.length());
			
		return output.getBytes(Charset.forName("UTF-8"));
	}
	public static String getUsernameFromBytes(byte[] bytes)
	{
		String out=new String(bytes, Charset.forName("UTF-8"));

		// Cuts at the first '*' to drop the padding; a name containing '*' is also cut there, and
		// a '*' at index 0 leaves the string uncut.
		int t=out.indexOf("*");
		if(t>0) out=out.substring(0, t);
		
		return out;
	}
	
	public static String getHrefFromBytes(byte[] bytes)
	{
		return new String(bytes, Charset.forName("ASCII"));
	}
	public static String repeat(String str, int times) 
	{
	    // A new char array is filled with '\0', so replacing each one gives times copies of str,
	    // and zero gives an empty string.
	    return (new String(new char[times])).replace("\0", str);
	}
	static byte[] getArray(List<Byte> list)
	{
		// Unboxes the collected bytes in order; an empty list yields an empty array.
		byte[] tab=new byte[list.size()];
		for(int i=0;i<list.size();i++)
		{
			tab[i]=list.get(i);
		}
		return tab;
	}
	  
	// Called when we get disconnected from the room
    void onDisconnectedFromRoom()
    {
    	// Losing the room while playing is reported as the opponent leaving; at any other stage it
    	// counts as a broken connection.
    	if(currentState==STATE_PLAYING)
    	{
    		Mahjong3.setMultiplayerGameState(MultiplayerGameState.opponentLeff.ordinal());
    	}
    	else
    	{
    		Mahjong3.setMultiplayerGameState(MultiplayerGameState.breakConnection.ordinal());
    	}
    }
    
    // Called when we get left room
    void onLeftRoom()
    {
    	Log.d(Mahjong3.TAG, "Current state at onLeftRoom "+Integer.toString(currentState));
    	// Leaving during play is not reported here; every other state reports a broken connection.
    	if(currentState!=STATE_PLAYING)
    	{
    		Mahjong3.setMultiplayerGameState(MultiplayerGameState.breakConnection.ordinal());
    	}    
    }	
}
