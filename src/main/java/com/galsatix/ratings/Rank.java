/*
 * Value type for one rank band, an index with an inclusive score range, parsed from server JSON
 * objects or arrays.
 */
package com.galsatix.ratings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rank {
    public int rank;
    public int minScore;
    public int maxScore;

    public Rank() {

    }

    public Rank(int rank, int min, int max) {
        this.rank = rank;
        this.minScore = min;
        this.maxScore = max;
    }

    public static Rank getRankFromJSON(JSONObject json) throws JSONException {
        Rank mRank = new Rank();
        // The server keys index, min and max map to rank, minScore and maxScore; any missing key
        // throws.
        mRank.rank = json.getInt("index");
        mRank.minScore = json.getInt("min");
        mRank.maxScore = json.getInt("max");
        return mRank;
    }

    public static List<Rank> getRankFromArray(JSONArray jsonList) throws JSONException {
        List<Rank> mRankList = new ArrayList<>();

        // Keeps server order, which RankManager.getRank searches from first to last.
        for (int i = 0; i < jsonList.length(); i++) {
            Rank mRank = getRankFromJSON(jsonList.getJSONObject(i));
            mRankList.add(mRank);
        }

        return mRankList;
    }

}
