// Stand-in for Google Play Games services: a player, as a signed-in account shows it.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Player {
    private final GoogleSignInAccount account;

    Player(GoogleSignInAccount account) {
        this.account = account;
    }

    public String getPlayerId() {
        return account.getId();
    }

    public String getDisplayName() {
        return account.getDisplayName();
    }

    public boolean hasIconImage() {
        return account.getPhotoUrl() != null;
    }

    public String getIconImageUrl() {
        return hasIconImage() ? account.getPhotoUrl().toString() : null;
    }
}
