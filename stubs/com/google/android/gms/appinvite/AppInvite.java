// Stand-in for Google Play services' App Invites entry point (not served here; see README.md).
package com.google.android.gms.appinvite;

public final class AppInvite {
    public static final AppInviteApi AppInviteApi = new AppInviteApi();
}
