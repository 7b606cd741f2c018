/*
 * Stand-in for the Facebook SDK (not served here, not rebuilt). The sign-in screen is the
 * host's part: its result Intent carries "email" and "name" (RESULT_OK), nothing
 * (RESULT_CANCELED) or an "error" message.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("email")) {
            callback.onSuccess(new LoginResult(
                    new AccessToken(data.getStringExtra("email"), data.getStringExtra("name"))));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
