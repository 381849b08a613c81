/*
 * Grants every authorization request at once with a fixed token and never consumes an activity
 * result.
 */
package ru.dalvora.fogthread;

import android.app.Activity;
import android.content.Intent;

/**
 * Plain stand-in for the Google sign-in and authorization service: every request is granted at
 * once with this device's access token, for the local Drive replacement (LoopbackServer).
 */
final class GoogleSaveAuthorization implements SaveAuthorization {
    static final String TOKEN = "local-device-token";

    public GoogleSaveAuthorization(Activity activity) {
    }

    @Override
    public void request(Result result) {
        result.authorized(TOKEN);
        result.ended(true);
    }

    @Override
    public boolean result(int request, int code, Intent data) {
        return false;
    }
}
