/*
 * Callbacks that RankManager invokes from its Timer thread when a rank fetch ends.
 */
package com.galsatix.ratings;

public interface RankListener {
    void onSeccess();
    void onFailure();
}
