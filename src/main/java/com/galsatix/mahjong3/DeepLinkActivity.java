/*
 * Activity that, each time it starts, checks its launching intent for an App Invite referral and
 * reports that invitation through the App Invite API. It uses the API client of the running
 * Mahjong3 activity. An invite opened from the Play Store is marked as installed, and any other
 * invite is converted.
 */
package com.galsatix.mahjong3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteReferral;

/**
 * Activity handling App Invites with deep-links.
 */
public class DeepLinkActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = Mahjong3.TAG;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"DeepLinkActivity");
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Check for App Invite invitations.
        Intent intent = getIntent();
        // This runs on every start, not only the first. The same intent is checked again each time
        // the activity returns to the foreground.
        if (AppInviteReferral.hasReferral(intent) ) {
            processReferralIntent(intent);
        }
    }

    private void processReferralIntent(Intent intent) {
        // Extract referral information from the intent
        String invitationId = AppInviteReferral.getInvitationId(intent);
        String deepLink = AppInviteReferral.getDeepLink(intent);

        if (AppInviteReferral.isOpenedFromPlayStore(intent)) {
            // The API client comes from the live Mahjong3 activity, so that activity must already
            // exist when a referral arrives.
            AppInvite.AppInviteApi.updateInvitationOnInstall(Mahjong3.getActivity().currentApiClient(), invitationId);
            Log.d(TAG,"Found Referral: isOpenedFromPlayStore");

        } else {
            Log.d(TAG,"Found Referral: Already sdf");
            AppInvite.AppInviteApi.convertInvitation(Mahjong3.getActivity().currentApiClient(), invitationId);
        }
        Log.d(TAG,"Found Referral: "+invitationId+":"+deepLink);
    }

    @Override
    public void onClick(View v) {
    }
}
