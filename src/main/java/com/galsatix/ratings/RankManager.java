/*
 * Fetches the rank table from the server on a one-shot Timer thread, keeps it as a JSONArray, and
 * maps a score to the band that contains it. The table can also be seeded from a saved JSON string
 * through the constructor, and getResponse returns it for storing.
 */
package com.galsatix.ratings;

import android.util.Log;

import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class RankManager {
    /**
     * The rank table id that is always requested, giving ROOT_URL + "leaders/rank/get/1".
     */
    public static final int id = 1;
    private JSONArray mResponse = null;
    private RankListener mListener;

    public RankManager() {}

    public RankManager(String string) {
        try {
            mResponse = new JSONArray(string);
        } catch (JSONException e) {
            // Unparseable input leaves no table, so getRank returns null until a fetch succeeds.
            mResponse = null;
        }
    }

    private URI getRankURI(int id) {
        return URI.create(MyLeaderBoard.ROOT_URL + "leaders/rank/get/" + Integer.toString(id));
    }

    public void getRanks(RankListener listener) {
        mListener = listener;
        get();
    }

    private void get() {
        final Timer timer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task stops the Timer thread once this run ends; the
                // running task itself continues.
                timer.cancel();
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(new HttpGet(getRankURI(id)));
                    HttpEntity resEntityGet = response.getEntity();
                    if(resEntityGet != null && response.getStatusLine().getStatusCode() == 200) {
                        // A body that is not a JSON array keeps the previous table, and onSeccess
                        // is still called.
                        setResponse(EntityUtils.toString(resEntityGet));
                        mListener.onSeccess();
                    }
                    else {
                        Log.d("Rank", "Error request");
                        mListener.onFailure();
                    }
                }catch(Exception E) {
                    E.printStackTrace();
                    mListener.onFailure();
                }
            }
        };
        timer.schedule(updateTask, 0L);
    }

    private void setResponse(String response) {
        try {
            mResponse = new JSONArray(response);
        } catch (JSONException e) {
            Log.d("Rank", "Error at setResponse parse");
        }
    }

    public JSONArray getResponse() {
        return mResponse;
    }

    /**
     * Re-parses the table on each call and returns the first band whose inclusive range holds the
     * score. With bands 0–999 and 1000–1999, a score of 1000 gives the second. Returns null when
     * there is no table, a band is malformed or nothing matches.
     */
    public Rank getRank(int score) {
        List<Rank> ranks = null;
        if (mResponse == null) {
            return null;
        }
        try {
            ranks = Rank.getRankFromArray(mResponse);
        } catch (JSONException e) {
            return null;
        }
        for (int i = 0; i < ranks.size(); i++) {
            if (score >= ranks.get(i).minScore && score <= ranks.get(i).maxScore) {
                Log.d("Rank", Integer.toString(ranks.get(i).rank));
                return ranks.get(i);
            }
        }
        return null;
    }
}
