/*
 * Declares one method to start rating initialization.
 */
package com.galsatix.ratings;

public interface RatingInterface {
    void initRating();
}
