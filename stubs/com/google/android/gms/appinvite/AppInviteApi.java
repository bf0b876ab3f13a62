// Stand-in for Google Play services' AppInviteApi (not served here; see README.md): it keeps the
// invitation ids it is handed, and the client each came with, where Play services would report them.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class AppInviteApi {
    public final List<String> updatedOnInstall = new ArrayList<>();
    public final List<String> converted = new ArrayList<>();
    public GoogleApiClient lastClient;

    public synchronized void updateInvitationOnInstall(GoogleApiClient client, String invitationId) {
        lastClient = client;
        updatedOnInstall.add(invitationId);
    }

    public synchronized void convertInvitation(GoogleApiClient client, String invitationId) {
        lastClient = client;
        converted.add(invitationId);
    }
}
