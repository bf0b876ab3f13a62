/*
 * A marker interface that adds nothing to RankListener's callbacks.
 */
package com.galsatix.ratings;

public interface LeaderBoardListener extends RankListener {
}
