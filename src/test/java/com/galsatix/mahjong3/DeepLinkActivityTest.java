/*
 * Checks how DeepLinkActivity handles an invitation referral, using the game's GoogleApiClient. It
 * marks the invitation as updated on install when the intent came through the Play Store referrer,
 * and as converted otherwise. It records neither when the intent has no referral. The AppInviteApi
 * recording lists are static, so setUp clears them, then starts Mahjong3 so that a signed-in
 * client exists to compare against.
 */
package com.galsatix.mahjong3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteReferral;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    Mahjong3 game;

    @Before
    public void setUp() {
        AppInvite.AppInviteApi.updatedOnInstall.clear();
        AppInvite.AppInviteApi.converted.clear();
        // DeepLinkActivity must use this game's client; both tests assert the same instance
        // through currentApiClient().
        game = Game.start();
    }

    static void open(Intent intent) {
        Robolectric.buildActivity(DeepLinkActivity.class, intent).setup();
    }

    static Intent referral() {
        return AppInviteReferral.addReferralDataToIntent("inv-7", "mahjong3://invite",
                new Intent(RuntimeEnvironment.getApplication(), DeepLinkActivity.class));
    }

    @Test
    public void fromPlayStoreUpdatesInvitationWithGameClient() {
        // Wrapping the referral intent in the Play Store referrer selects the update-on-install
        // path instead of conversion.
        open(AppInviteReferral.addPlayStoreReferrerToIntent(new Intent(), referral()));
        assertEquals(Arrays.asList("inv-7"), AppInvite.AppInviteApi.updatedOnInstall);
        assertSame(game.currentApiClient(), AppInvite.AppInviteApi.lastClient);
        assertEquals(Collections.emptyList(), AppInvite.AppInviteApi.converted);
    }

    @Test
    public void otherwiseConvertsInvitationAndWithoutReferralNeither() {
        open(referral());
        assertEquals(Arrays.asList("inv-7"), AppInvite.AppInviteApi.converted);
        assertSame(game.currentApiClient(), AppInvite.AppInviteApi.lastClient);

        open(new Intent(RuntimeEnvironment.getApplication(), DeepLinkActivity.class));
        // The referral-free open adds no second conversion, so the count stays at the single
        // inv-7.
        assertEquals(1, AppInvite.AppInviteApi.converted.size());
        assertEquals(Collections.emptyList(), AppInvite.AppInviteApi.updatedOnInstall);
    }
}
