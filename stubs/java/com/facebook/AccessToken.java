/*
 * Stand-in for the Facebook SDK (not served here, not rebuilt). The token carries the account
 * that the sign-in screen returned (e-mail and name), which newMeRequest hands back.
 */
package com.facebook;

public class AccessToken {
    final String email;
    final String name;

    public AccessToken(String email, String name) {
        this.email = email;
        this.name = name;
    }
}
