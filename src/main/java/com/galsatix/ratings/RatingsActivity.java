/*
 * Shows a leaderboard screen. It reads the player key and leaderboard id from the launching intent
 * and requests the board through MyLeaderBoard behind a non-cancelable progress dialog. It then
 * builds card views into main_layout: the top five places, a separator, and up to three cards
 * taken from the end of the list around the player, with the player's card highlighted. Views fade
 * in one after another through staggered AlphaAnimation offsets, and drawing is posted to the UI
 * thread from the background callback.
 */
package com.galsatix.ratings;

import android.app.ProgressDialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsatix.mahjong3.google.full.R;

import java.util.List;

public class RatingsActivity extends AppCompatActivity {
    /**
     * Remain -1 and empty until onCreate reads the extras.
     */
    int leaderBoardId = -1;
    String google_api = "";

    MyLeaderBoard leaderBoard;
    List<Card> leaders;

    /**
     * Pixel height of each card row, computed once in onCreate from the screen and action bar
     * heights.
     */
    int heightOfCard;

    ProgressDialog dlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle b = getIntent().getExtras();
        // Without extras the activity closes at once; leaderboardId arrives as a string and is
        // parsed, so a non-numeric value throws NumberFormatException.
        if (b != null) {
            google_api = getIntent().getStringExtra("google_api");
            leaderBoardId = Integer.parseInt(getIntent().getStringExtra("leaderboardId"));
        } else {
            finish();
            return;
        }

        dlg = new ProgressDialog(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Rating Mahjong 3");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        TypedArray styledAttributes = getApplicationContext().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize}
        );
        // Action bar height in pixels from the theme attribute, or 0 if the theme does not define
        // it.
        int heightOfActionBar = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        Display display = getWindowManager().getDefaultDisplay();
        int hight = display.getHeight();
        // Integer arithmetic truncates before Math.round: for a 1920 px display and a 168 px bar,
        // (1752*2)/17 = 206, minus 1 gives 205 px per card.
        heightOfCard = Math.round(((hight-heightOfActionBar)*2)/17)-1;

        // The name is sent only when posting a score, which this screen never does.
        leaderBoard = new MyLeaderBoard(this, leaderBoardId, google_api, "Default");
        startWaiting();
        leaderBoard.getLeaderBoard(new LeaderBoardListener() {
            @Override
            public void onSeccess() {
                Log.d("LeaderBoard", "seccess get leaderBoard");
                // The callback arrives on the timer thread, so drawing is posted to the UI thread;
                // stopWaiting's dismissal is queued after it, so it runs after the cards are
                // added.
                RatingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawLeaders();
                    }
                });
                stopWaiting();
            }

            @Override
            public void onFailure() {
                // On failure only the dialog is removed, and the screen stays empty.
                Log.d("LeaderBoard", "failure get leaderBoard");
                stopWaiting();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    void drawLeaders() {
        leaders = leaderBoard.obtainLeaderCards();
        // Stays -1 when the player's key is not in the list; then only the top five and the
        // separator are drawn.
        int userIndex = -1;
        for (int i = 0; i < leaders.size(); i++) {
            if (leaders.get(i).googleApi.equals(google_api)) {
                userIndex = i;
                break;
            }
        }

        LayoutInflater inflater = this.getLayoutInflater();
        // top 5
        for (int i = 1; i <= 5; i++) {
            // A place missing from the list comes back as Card.empty(); a card with place 0 or
            // below shows a blank place and score but still shows its name.
            Card leader = findCardPlaceIndex(i);
            View view = inflater.inflate(R.layout.card, null);
            CardView bg = (CardView)view.findViewById(R.id.card);
            bg.getLayoutParams().height = heightOfCard;
            TextView place = (TextView)view.findViewById(R.id.place);
            if (leader.place > 0)
                place.setText(Integer.toString(leader.place));
            else
                place.setText("");
            TextView score = (TextView)view.findViewById(R.id.score);
            if (leader.place > 0)
                score.setText(Integer.toString(leader.score));
            else
                score.setText("");
            TextView name = (TextView)view.findViewById(R.id.name);
            name.setText(leader.name);
            LinearLayout frame = (LinearLayout)findViewById(R.id.main_layout);
            frame.addView(view);
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(200);
            // Offsets of 200 to 1000 ms make the five cards appear in order; the separator follows
            // at 1000 ms.
            anim.setStartOffset(i * 200);
            view.startAnimation(anim);
        }

        View separator = inflater.inflate(R.layout.separator, null);
        // Half-height separator; if its layout lacks a CardView with id card, the failed lookup or
        // cast is logged and the separator is added unsized.
        try {
            CardView bg = (CardView) separator.findViewById(R.id.card);
            bg.getLayoutParams().height = heightOfCard / 2;
        } catch (Exception E) {
            Log.d("LeaderBoard", E.toString());
        }
        LinearLayout frame = (LinearLayout)findViewById(R.id.main_layout);
        frame.addView(separator);
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(200);
        anim.setStartOffset(1000);
        separator.startAnimation(anim);

        if (userIndex >= 0)
            drawAnother(userIndex);
    }

    /**
     * Takes the player's neighbourhood from the end of the list, not from userIndex. If the last
     * card is someone else, the player is taken to be second to last, and cards at size-3, size-2
     * and size-1 fill slots 6 to 8. If the last card is the player, the card above and the player
     * fill slots 6 and 7, and slot 8 is empty. Place 1 leaves slot 6 empty. The list must hold
     * enough entries for these indexes.
     */
    void drawAnother(int userIndex) {
        Card userCard = leaders.get(userIndex);
        Log.d("LeaderBoard", userCard.name);
        Card lastCard = leaders.get(leaders.size()-1);
        Log.d("LeaderBoard", lastCard.name);

        if (!lastCard.googleApi.equals(google_api)) {
            if (userCard.place != 1) {
                drawCard(leaders.get(leaders.size()-3), 6, false);
                drawCard(leaders.get(leaders.size()-2), 7, true);
                drawCard(leaders.get(leaders.size()-1), 8, false);
            } else {
                drawDefaultCard(6);
                drawCard(leaders.get(leaders.size()-2), 7, true);
                drawCard(leaders.get(leaders.size()-1), 8, false);
            }
        } else {
            if (userCard.place != 1) {
                drawCard(leaders.get(leaders.size()-2), 6, false);
                drawCard(leaders.get(leaders.size()-1), 7, true);
                drawDefaultCard(8);
            } else {
                drawDefaultCard(6);
                drawCard(leaders.get(leaders.size()-1), 7, true);
                drawDefaultCard(8);
            }
        }
    }

    /**
     * pos only sets the fade delay, pos*200+100, so slots 6, 7 and 8 appear at 1300, 1500 and 1700
     * ms, after the separator; isUser picks the highlighted layout.
     */
    void drawCard(Card user, int pos, boolean isUser) {
        LayoutInflater inflater = this.getLayoutInflater();
        View view;
        if (!isUser)
            view = inflater.inflate(R.layout.card, null);
        else
            view = inflater.inflate(R.layout.user_card, null);
        CardView bg = (CardView)view.findViewById(R.id.card);
        bg.getLayoutParams().height = heightOfCard;
        TextView place = (TextView)view.findViewById(R.id.place);
        place.setText(Integer.toString(user.place));
        TextView score = (TextView)view.findViewById(R.id.score);
        score.setText(Integer.toString(user.score));
        TextView name = (TextView)view.findViewById(R.id.name);
        name.setText(user.name);
        LinearLayout frame = (LinearLayout)findViewById(R.id.main_layout);
        frame.addView(view);
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(200);
        anim.setStartOffset(pos * 200+100);
        view.startAnimation(anim);
    }

    /**
     * Placeholder row with a blank place and score; it sizes the cardMain LinearLayout of the card
     * layout rather than the CardView.
     */
    void drawDefaultCard(int pos) {
        LayoutInflater inflater = this.getLayoutInflater();
        View view;
        view = inflater.inflate(R.layout.card, null);
        LinearLayout bg = (LinearLayout)view.findViewById(R.id.cardMain);
        bg.getLayoutParams().height = heightOfCard;

        TextView place = (TextView)view.findViewById(R.id.place);
        place.setText("");
        TextView score = (TextView)view.findViewById(R.id.score);
        score.setText("");
        TextView name = (TextView)view.findViewById(R.id.name);
        name.setText("Empty");
        LinearLayout frame = (LinearLayout)findViewById(R.id.main_layout);
        frame.addView(view);
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(200);
        anim.setStartOffset(pos * 200+100);
        view.startAnimation(anim);
    }


    /**
     * Linear scan that returns the first card holding that place.
     */
    private Card findCardPlaceIndex(int place) {
        for (int i = 0; i < leaders.size(); i++) {
            if (leaders.get(i).place == place)
                return leaders.get(i);
        }
        return Card.empty();
    }

    /**
     * Posted to the UI thread, so it may be called from any thread; dlg is already set in
     * onCreate, and being non-cancelable means only stopWaiting removes it.
     */
    public void startWaiting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dlg == null)
                    dlg = new ProgressDialog(getApplicationContext());
                dlg.setMessage("Please wait...");
                dlg.setCancelable(false);
                dlg.show();
            }
        });
    }

    public void stopWaiting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dlg != null)
                    dlg.dismiss();
            }
        });
    }
}
