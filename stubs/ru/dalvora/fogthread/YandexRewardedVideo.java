/*
 * Shows no ad: each show posts a callback to the main looper that reports started, earned, then
 * finished without failure.
 */
package ru.dalvora.fogthread;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in for the rewarded-video ad service: it shows no ad. A show is a video watched to
 * the end, played on the main thread: started, earned, then finished without failure.
 */
final class YandexRewardedVideo implements RewardedVideo {
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public YandexRewardedVideo(Activity activity) {
    }

    @Override
    public void show(Listener listener) {
        cancelLoading();
        pending = () -> {
            pending = null;
            listener.started();
            listener.earned();
            listener.finished(false);
        };
        main.post(pending);
    }

    @Override
    public void cancelLoading() {
        if (pending != null) main.removeCallbacks(pending);
        pending = null;
    }

    @Override
    public void close() {
        cancelLoading();
    }
}
