// Stand-in for YFUser of the maker's sign-in SDK: a signed-in player.
package com.zenratra.auth.m;

public class YFUser {
    private final String userid;

    public YFUser(String userid) {
        this.userid = userid;
    }

    public String getUserid() {
        return userid;
    }
}
