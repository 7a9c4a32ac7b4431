// Stand-in for YFAuthAgent of the maker's sign-in SDK, which is not rebuilt here: it keeps the
// current player, set by the app through setAuthUser, and tells the listeners of each change.
package com.zenratra.auth;

import android.app.Application;

import com.zenratra.auth.m.YFUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class YFAuthAgent {
    private static volatile YFUser authUser;
    private static final List<AuthStateChangedListener> listeners = new CopyOnWriteArrayList<>();

    public static void onApploctionCreated(Application application) {
    }

    public static YFUser getAuthUser() {
        return authUser;
    }

    public static void addAuthStateChangedListener(AuthStateChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * Signs a player in, switches to another or, with null, signs out. The listeners run while
     * getAuthUser() still returns the old player.
     */
    public static void setAuthUser(YFUser user) {
        YFUser oldUser = authUser;
        for (AuthStateChangedListener listener : listeners) {
            listener.onStateChanged(oldUser, user);
        }
        authUser = user;
    }
}
