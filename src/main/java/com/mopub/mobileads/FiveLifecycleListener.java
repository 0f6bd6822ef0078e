/*
 * Remembers, through a weak reference, the Activity that most recently reached onStart; every
 * other callback ignores its event. getCurrentActivity returns null before any onStart and after
 * that Activity has been garbage-collected, so callers must handle null.
 */
package com.mopub.mobileads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.LifecycleListener;

import java.lang.ref.WeakReference;

public class FiveLifecycleListener implements LifecycleListener {
    @Nullable
    private WeakReference<Activity> activityRef = null;

    private void setCurrentActivity(@NonNull Activity activity) {
        // Each onStart replaces the reference, so only the latest started Activity is kept.
        activityRef = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        if (activityRef == null) return null;
        return activityRef.get();
    }

    @Override
    public void onCreate(@NonNull Activity activity) {
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        setCurrentActivity(activity);
    }

    @Override
    public void onPause(@NonNull Activity activity) {
    }

    @Override
    public void onResume(@NonNull Activity activity) {
    }

    @Override
    public void onStop(@NonNull Activity activity) {
    }

    @Override
    public void onDestroy(@NonNull Activity activity) {
    }

    @Override
    public void onBackPressed(@NonNull Activity activity) {
    }

    @Override
    public void onRestart(@NonNull Activity activity) {
    }
}
