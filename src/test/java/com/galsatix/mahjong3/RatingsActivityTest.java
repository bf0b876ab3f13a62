/*
 * Tests RatingsActivity against the local server. It checks that the screen lists the top five, a
 * separator, and the player with the neighbours just above and below, taken from the google_api
 * and leaderboardId extras. Rows are read back as place|name|score strings, and the tests cover
 * placeholder cards, the player's highlight colour, the action bar and missing extras. Each test
 * gets a fresh server, stopped afterwards.
 */
package com.galsatix.mahjong3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsatix.mahjong3.google.full.R;
import com.galsatix.ratings.RatingsActivity;
import com.galsatix.stubs.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingsActivityTest {
    GameServer server;

    @Before
    public void setUp() throws Exception {
        server = Game.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static RatingsActivity open(Intent intent) {
        RatingsActivity screen = Robolectric.buildActivity(RatingsActivity.class, intent).setup().get();
        ViewGroup main = screen.findViewById(R.id.main_layout);
        // The rows arrive asynchronously, so open waits for all nine children before returning.
        Game.await(() -> main.getChildCount() == 9);
        return screen;
    }

    /** Each row as place|name|score, "separator" for the separator. */
    static List<String> rows(RatingsActivity screen) {
        ViewGroup main = screen.findViewById(R.id.main_layout);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < main.getChildCount(); i++) {
            View row = main.getChildAt(i);
            // The separator is the only child without a place view.
            rows.add(row.findViewById(R.id.place) == null ? "separator" : text(row, R.id.place) + "|"
                    + text(row, R.id.name) + "|" + text(row, R.id.score));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int colour(RatingsActivity screen, int row) {
        ViewGroup main = screen.findViewById(R.id.main_layout);
        return ((CardView) main.getChildAt(row).findViewById(R.id.card)).getCardBackgroundColor().getDefaultColor();
    }

    @Test
    public void showsTopFiveAndPlayersNeighbourhood() throws Exception {
        // Eight players scoring 1900 down to 1200; player1 is fifth, with 1500, under the name
        // Name5.
        for (int i = 1; i <= 8; i++) {
            Game.putScore(i == 5 ? "player1" : "p" + i, "Name" + i, 2000 - 100 * i);
        }
        Mahjong3 game = Game.start();
        game.showRatings();
        // Reuses the intent that showRatings built, so its extras are the ones under test.
        Intent intent = shadowOf(game).getNextStartedActivity();
        RatingsActivity screen = Robolectric.buildActivity(RatingsActivity.class, intent).setup().get();
        // The wait dialog is shown while loading and must be gone once the rows are in.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(ShadowDialog.getShownDialogs().contains(wait));
        assertEquals("Please wait...", shadowOf(wait).getMessage().toString());

        ViewGroup main = screen.findViewById(R.id.main_layout);
        Game.await(() -> main.getChildCount() == 9 && !wait.isShowing());
        // The neighbourhood around rank 5 is ranks 4, 5 and 6, which overlaps the top five.
        assertEquals(Arrays.asList("1|Name1|1900", "2|Name2|1800", "3|Name3|1700", "4|Name4|1600", "5|Name5|1500",
                "separator", "4|Name4|1600", "5|Name5|1500", "6|Name6|1400"), rows(screen));
        // Only the player's own card, at index 7, has a different colour from its neighbours.
        assertNotEquals(colour(screen, 6), colour(screen, 7)); // the player's card, user_card
        assertEquals(colour(screen, 6), colour(screen, 8));

        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Rating Mahjong 3", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Home-as-up closes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playerFirstLastOrAbsentGetsEmptyCards() throws Exception {
        Game.putScore("a", "First", 1500);
        Game.putScore("b", "Second", 1300);
        Game.putScore("c", "Third", 1100);
        // With only three players, the top five is padded with two empty rows.
        List<String> top = Arrays.asList("1|First|1500", "2|Second|1300", "3|Third|1100", "|empty|", "|empty|", "separator");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatingsActivity.class).putExtra("leaderboardId", "3");

        List<String> first = new ArrayList<>(top);
        first.addAll(Arrays.asList("|Empty|", "1|First|1500", "2|Second|1300"));
        // putExtra on the same intent replaces google_api, so each open sees one player only.
        assertEquals(first, rows(open(intent.putExtra("google_api", "a"))));

        List<String> last = new ArrayList<>(top);
        last.addAll(Arrays.asList("2|Second|1300", "3|Third|1100", "|Empty|"));
        assertEquals(last, rows(open(intent.putExtra("google_api", "c"))));

        RatingsActivity screen = Robolectric.buildActivity(RatingsActivity.class, intent.putExtra("google_api", "x")).setup().get();
        ViewGroup main = screen.findViewById(R.id.main_layout);
        // A player not on the board gets no neighbourhood, only the top five and the separator.
        Game.await(() -> main.getChildCount() == 6); // not on the board: the top 5 alone
        assertEquals(top, rows(screen));
    }

    @Test
    public void withoutExtrasItFinishes() {
        // Without extras the screen finishes in onCreate.
        RatingsActivity screen = Robolectric.buildActivity(RatingsActivity.class).setup().get();
        assertTrue(screen.isFinishing());
    }
}
