// Stand-in for Google Play Games' Player (not served here; see README.md): only the members called.
package com.google.android.gms.games;

public class Player {
    private final String playerId;
    private final String displayName;
    private final String hiResImageUrl;

    public Player(String playerId, String displayName, String hiResImageUrl) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.hiResImageUrl = hiResImageUrl;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Null when the player has no picture. */
    public String getHiResImageUrl() {
        return hiResImageUrl;
    }
}
