// Stand-in for AuthStateChangedListener of the maker's sign-in SDK.
package com.zenratra.auth;

import com.zenratra.auth.m.YFUser;

public interface AuthStateChangedListener {
    void onStateChanged(YFUser oldUser, YFUser newUser);
}
