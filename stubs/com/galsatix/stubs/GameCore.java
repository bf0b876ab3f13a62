// Stand-in for the game's native C++ core (the board, its drawing and rules; not in this source,
// see README.md). It draws nothing: it keeps the last value each call handed it, for a run to read.
package com.galsatix.stubs;

public final class GameCore {
    public static volatile int level = -1;
    public static volatile int obtainedMessage = -1;
    public static volatile int multiplayerGameState = -1;
    public static volatile String promoURL;
    public static volatile String promoText;
    public static volatile boolean ranked;
    public static volatile boolean started;

    public static void initMap(int newLevel) {
        level = newLevel;
    }

    public static void setObtainedMessage(int count) {
        obtainedMessage = count;
    }

    public static void setMultiplayerGameState(int state) {
        multiplayerGameState = state;
    }

    public static void updatePromo(String url, String text) {
        promoURL = url;
        promoText = text;
    }

    public static void setRankGameType() {
        ranked = true;
    }

    public static void startMPGame() {
        started = true;
    }
}
