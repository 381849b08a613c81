/*
 * Declares an authorization step for saves, with the implementation loaded by class name at run
 * time. forActivity returns null when that class is absent or cannot be created, so callers must
 * check for null.
 */
package ru.dalvora.fogthread;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

interface SaveAuthorization {
    interface Result {
        void authorized(String accessToken);

        void ended(boolean finished);
    }

    static SaveAuthorization forActivity(Activity activity) {
        try {
            Class<?> type = Class.forName(
                "ru.dalvora.fogthread.GoogleSaveAuthorization"
            );
            return (SaveAuthorization) type
                .getConstructor(Activity.class)
                .newInstance(activity);
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException | LinkageError failed) {
            // Unlike RewardedVideo, this warning is logged without the exception.
            Log.w("FogThread", "Google Drive authorization unavailable");
            return null;
        }
    }

    void request(Result result);

    boolean result(int request, int code, Intent data);
}
