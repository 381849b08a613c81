/*
 * Declares a rewarded video API whose implementation is loaded by class name at run time.
 * forActivity returns null when that class is absent or cannot be built, logging only the second
 * case, so callers must check for null.
 */
package ru.dalvora.fogthread;

import android.app.Activity;
import android.util.Log;

interface RewardedVideo {
    interface Listener {
        void started();

        void earned();

        void finished(boolean earned);
    }

    static RewardedVideo forActivity(Activity activity) {
        try {
            Class<?> type = Class.forName(
                "ru.dalvora.fogthread.YandexRewardedVideo"
            );
            return (RewardedVideo) type
                .getConstructor(Activity.class)
                .newInstance(activity);
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException | LinkageError error) {
            Log.w("FogThread", "Rewarded video unavailable", error);
            return null;
        }
    }

    void show(Listener listener);

    void cancelLoading();

    void close();
}
