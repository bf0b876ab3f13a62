// Stand-in for Google Play Games' RealTimeMessageReceivedListener (not served here; see README.md).
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
    void onRealTimeMessageReceived(RealTimeMessage message);
}
