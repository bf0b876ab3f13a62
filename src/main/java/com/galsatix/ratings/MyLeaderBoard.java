/*
 * Talks to a leaderboard web service over HTTP. It fetches the full board, fetches or creates the
 * player's own score, and posts new scores as JSON. Each request runs on its own Timer thread and
 * reports through a LeaderBoardListener, so callbacks arrive off the UI thread. The raw response
 * text is kept in mResponse and parsed afterwards, either into a score or, on demand, into leader
 * cards. The ratings section links this to the game: it copies the server score into
 * Mahjong3.userScore, falls back to SharedPreferences when the server fails, and re-uploads a
 * locally flagged score.
 */
package com.galsatix.ratings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galsatix.mahjong3.Mahjong3;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLeaderBoard {
    /**
     * Base address for every request; the "galsatix.server" system property overrides the built-in
     * default, and it must end with a slash because paths are appended directly.
     */
    public final static String ROOT_URL = System.getProperty("galsatix.server", "http://203.0.113.10/");
    final static String TAG = "LeaderBoard";
    private int mLeaderBoardId;
    private String mGoogleApiKey;
    private String mGoogleName;
    /**
     * Body of the latest successful GET, shared by the leaderboard and score loads; it starts
     * empty, so parsing before any load fails into an empty result rather than hitting null.
     */
    private String mResponse;
    /**
     * Last known player score: set from the server, from the 1000 default after a 404, or after a
     * 201 reply to a posted score.
     */
    private int mScore;
    final static int defaultScore = 1000;
    /**
     * Replaced by each public entry point; the load tasks read it only when they run, so a later
     * call can redirect an earlier load's callback.
     */
    LeaderBoardListener mListener;
    Context mContext;

    public MyLeaderBoard(Context context, int leaderBoardId, String googleApiKey, String googleName) {
        mContext = context;
        mGoogleApiKey = googleApiKey;
        mLeaderBoardId = leaderBoardId;
        mGoogleName = googleName;
        mResponse = "";
    }

    /**
     * The key and id go into the path unescaped; a key that URI.create rejects throws
     * IllegalArgumentException, which the calling task catches and reports as failure.
     */
    private URI getLeadersURI() {
        return URI.create(ROOT_URL + "leaders/all/leaderboard=" + mLeaderBoardId + "/user=" + mGoogleApiKey + "/");
    }

    private URI getScoreURI() {
        return URI.create(ROOT_URL + "leaders/score/leaderboard=" + mLeaderBoardId + "/user=" + mGoogleApiKey + "/");
    }

    private URI getSetScoreURI() {
        return URI.create(ROOT_URL + "leaders/score/set/");
    }

    /**
     * Results arrive asynchronously; after onSeccess, call obtainLeaderCards to parse the stored
     * body.
     */
    public void getLeaderBoard(LeaderBoardListener listener) {
        mListener = listener;
        Log.d(TAG, "Try load LeaderBoard");
        loadLeaderBoard();
    }

    /**
     * Starts the score load; after onSeccess, getScore returns the server value or the 1000
     * default.
     */
    public void init(LeaderBoardListener listener) {
        mListener = listener;

        loadScore();
    }

    public void updateScore(int score, LeaderBoardListener listener) {
        mListener = listener;
        sendScore(score);
    }

    /**
     * A fresh Timer with zero delay runs the request at once on a background thread, so onSeccess
     * and onFailure are invoked off the UI thread.
     */
    void loadLeaderBoard() {
        Timer timer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet get = new HttpGet(getLeadersURI());
                    get.setHeader("Content-Type", "application/json;charset=utf-8");
                    HttpResponse response = httpclient.execute(new HttpGet(getLeadersURI()));
                    HttpEntity resEntityGet = response.getEntity();
                    // Only a 200 with a body counts; any other status, and any I/O or URI error
                    // caught below, gives onFailure and leaves mResponse unchanged.
                    if(resEntityGet != null && response.getStatusLine().getStatusCode() == 200) {
                        setResponse(EntityUtils.toString(resEntityGet));
                        mListener.onSeccess();
                    }
                    else {
                        Log.d(TAG, "Sorry, Leaderboard unavailable");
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

    void loadScore() {
        Timer timer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(new HttpGet(getScoreURI()));
                    HttpEntity resEntityGet = response.getEntity();
                    // 200 stores the body and parses it as one card; 404 means the player has no
                    // record yet and posts the default score; other codes fail.
                    if(resEntityGet != null && response.getStatusLine().getStatusCode() == 200) {
                        setResponse(EntityUtils.toString(resEntityGet));
                        obtainScore();
                    }
                    else {
                        if(response.getStatusLine().getStatusCode() == 404) {
                            obtainDefaultScore();
                        }
                        else {
                            Log.d(TAG, "Error request");
                            mListener.onFailure();
                        }
                    }
                }catch(Exception E) {
                    E.printStackTrace();
                    mListener.onFailure();
                }
            }
        };
        timer.schedule(updateTask, 0L);
    }

    private void sendScore(final int newScore) {
        // Captured now, unlike in the load methods, so the callback reaches the listener given
        // with this score even if mListener is replaced before the task runs.
        final LeaderBoardListener listener = mListener;
        Timer timer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(getSetScoreURI());

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("google_api", getGoogleApi());
                    jsonObj.put("name", getGoogleName());
                    jsonObj.put("leaderboard", mLeaderBoardId);
                    jsonObj.put("score", newScore);

                    StringEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");
                    entity.setContentType("application/json");
                    httpPost.setEntity(entity);

                    // The body is consumed before the status check so the connection is released;
                    // only 201 counts as success, and only then is mScore updated.
                    HttpResponse response = httpclient.execute(httpPost);
                    EntityUtils.consume(response.getEntity());
                    if(response.getStatusLine().getStatusCode() == 201) {
                        setScore(newScore);
                        listener.onSeccess();
                    }
                    else {
                        Log.d(TAG, "Error request");
                        listener.onFailure();
                    }
                }catch(Exception E) {
                    E.printStackTrace();
                    listener.onFailure();
                }
            }
        };
        timer.schedule(updateTask, 0L);
    }

    private void setResponse(String response) {
        mResponse = response;
    }

    /**
     * Parses whatever body was stored last, so it is meaningful only after getLeaderBoard
     * succeeded; empty or malformed text gives an empty list, not an exception.
     */
    public List<Card> obtainLeaderCards() {
        Log.d(TAG, "try to obtain leaders from response");
        List<Card> cardList;
        try {
            JSONArray array = new JSONArray(this.mResponse);
            cardList = Card.getCardFromArray(array);
        } catch (JSONException e) {
            e.printStackTrace();
            cardList = new ArrayList<Card>();
        }
        return cardList;
    }

    private void setScore(int score) {
        mScore = score;
    }

    /**
     * Runs on the timer thread right after a 200 from the score endpoint; a body that is not a
     * JSON object reports failure and keeps the previous mScore.
     */
    private void obtainScore() {
        try {
            JSONObject cardJson = new JSONObject(this.mResponse);
            Card card = Card.getCardFromJSON(cardJson);
            mScore = card.score;
            mListener.onSeccess();
        } catch (JSONException e) {
            e.printStackTrace();
            mListener.onFailure();
        }
    }

    /**
     * mScore becomes 1000 before the upload. Both outcomes report success to the original
     * listener, so init continues with the default even when posting it fails. updateScore
     * replaces mListener with the wrapper here.
     */
    private void obtainDefaultScore() {
        mScore = defaultScore;
        final LeaderBoardListener listener = mListener;
        updateScore(mScore, new LeaderBoardListener() {
            @Override
            public void onSeccess() {
                Log.d(TAG, "Default values sended seccessuful");
                listener.onSeccess();
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "Default values was not sended");
                listener.onSeccess();
            }
        });
    }

    public int getScore() {
        return mScore;
    }

    private String getGoogleApi() {
        return mGoogleApiKey;
    }

    private String getGoogleName() {
        Log.d(TAG, mGoogleName);
        return mGoogleName;
    }

    //------------------------------RATINGS---------------------------------

    public void initRating() {
        // On a server score, copy it into Mahjong3.userScore and then push any pending local
        // score; on failure, use the score saved in preferences, or 1000.
        init(new LeaderBoardListener() {
            @Override
            public void onSeccess() {
                Log.d(TAG, "InitRatings seccessufull");
                initMPScore();
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "InitRatings failure. Set default");
                loadFromPref();
            }
        });
    }

    /**
     * Runs on the timer thread; checkSync comes after the copy so that a pending local score can
     * override the server value.
     */
    void initMPScore() {
        Mahjong3.userScore = getScore();
        Log.d(TAG, "MPScore from server = " + Integer.toString(getScore()));
        checkSync();
    }

    void loadFromPref() {
        // Same preference file and key that sendMPScore writes; 1000 when nothing has been saved.
        Mahjong3.userScore = mContext.getSharedPreferences("RANK_PREF_NAME", Context.MODE_PRIVATE).getInt("score", defaultScore);
    }

    void checkSync() {
        Log.d(TAG, "Check sync");
        final SharedPreferences sharedPref = mContext.getSharedPreferences("RANK_PREF_NAME", Context.MODE_PRIVATE);
        boolean needSync = sharedPref.getBoolean("needSync", false);
        // When needSync is set, the saved local score wins over the server value: it replaces
        // Mahjong3.userScore and is uploaded, and the flag is cleared only after a 201 reply, so a
        // failed upload is tried again on the next initRating.
        if (needSync) {
            Mahjong3.userScore = sharedPref.getInt("score", defaultScore);
            Log.d(TAG, Integer.toString(Mahjong3.userScore) + " score from pref");
            updateScore(Mahjong3.userScore, new LeaderBoardListener() {
                @Override
                public void onSeccess() {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("needSync", false);
                    editor.commit();
                    Log.d(TAG, "needSync write false");
                }

                @Override
                public void onFailure() {
                    Log.d(TAG, "Sync score error");
                }
            });
        }
    }

    public void sendMPScore() {
        SharedPreferences sharedPref = mContext.getSharedPreferences("RANK_PREF_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Saved locally before the upload, so loadFromPref still has the value if the server
        // cannot be reached.
        editor.putInt("score", Mahjong3.userScore);
        editor.commit();
        updateScore(Mahjong3.userScore, new LeaderBoardListener() {
            @Override
            public void onSeccess() {
                Log.d(TAG, "Update score seccessufull");
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "Update score error");
            }
        });
    }
}
