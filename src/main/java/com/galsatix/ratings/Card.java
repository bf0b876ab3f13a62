/*
 * Turns server JSON into leaderboard entries, singly or from an array, and supplies a placeholder
 * entry with place -1 for empty slots.
 */
package com.galsatix.ratings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Card {
    public String googleApi;
    public String name;
    public int score;
    public int place;

    public static Card getCardFromJSON(JSONObject json) throws JSONException {
        Card mCard = new Card();
        mCard.googleApi = json.getString("google_api");
        mCard.name = json.getString("name");
        mCard.score = json.getInt("score");
        // Place is optional: when it is missing or not an integer, it becomes -1.
        try {
            mCard.place = json.getInt("place");
        } catch (JSONException E) {
            mCard.place = -1;
        }
        return mCard;
    }

    public static List<Card> getCardFromArray(JSONArray jsonList) throws JSONException {
        List<Card> mCardList = new ArrayList<>();

        // One malformed element throws and discards the whole list.
        for (int i = 0; i < jsonList.length(); i++) {
            Card mCard = getCardFromJSON(jsonList.getJSONObject(i));
            mCardList.add(mCard);
        }

        return mCardList;
    }

    /**
     * Placeholder: score stays 0 and googleApi null, and place -1 tells RatingsActivity to blank
     * the place and score.
     */
    public static Card empty() {
        Card card = new Card();
        card.name = "empty";
        card.place = -1;
        return card;
    }
}
