// Stand-in for Google Play services' AppInviteReferral (not served here; see README.md): the referral
// lives in the intent's extras, put there by addReferralDataToIntent (and, for an app installed from
// the invitation, addPlayStoreReferrerToIntent), as Play services puts it there.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
    private static final String INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
    private static final String DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";
    private static final String PLAY_STORE_REFERRER = "com.google.android.gms.appinvite.PLAY_STORE_REFERRER";

    public static Intent addReferralDataToIntent(String invitationId, String deepLink, Intent referralIntent) {
        return referralIntent.putExtra(INVITATION_ID, invitationId).putExtra(DEEP_LINK, deepLink);
    }

    public static Intent addPlayStoreReferrerToIntent(Intent playStoreReferrerIntent, Intent referralIntent) {
        return referralIntent.putExtra(PLAY_STORE_REFERRER, playStoreReferrerIntent);
    }

    public static boolean hasReferral(Intent referralIntent) {
        return referralIntent != null && referralIntent.hasExtra(INVITATION_ID);
    }

    public static String getInvitationId(Intent referralIntent) {
        return referralIntent.getStringExtra(INVITATION_ID);
    }

    public static String getDeepLink(Intent referralIntent) {
        return referralIntent.getStringExtra(DEEP_LINK);
    }

    public static boolean isOpenedFromPlayStore(Intent referralIntent) {
        return referralIntent.hasExtra(PLAY_STORE_REFERRER);
    }
}
