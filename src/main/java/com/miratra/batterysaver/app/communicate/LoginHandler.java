/*
 * Stores the Activity passed at construction in a package-visible field next to two login methods.
 */
package com.miratra.batterysaver.app.communicate;

import android.app.Activity;

public class LoginHandler {
    Activity activity;

    public LoginHandler(Activity activity) {
        this.activity = activity;
    }
    public void handleFbLogin() {

    }
    public void handleTwitterLogin() {

    }
}
