/*
 * Counts each setValue in version and wraps every observer in a Once that passes a value on only
 * if the count moved since its last delivery. The wrappers map lets removeObserver find the Once
 * for a caller's observer.
 */
package jp.co.obnoto.mangapark.common.livedata;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import java.util.HashMap;
import java.util.Map;

/**
 * A LiveData of one-shot events: each value set reaches each observer once; an
 * observer that comes later does not get the values it missed.
 */
public class LiveEvent<T> extends MutableLiveData<T> {
    private final Map<Observer<? super T>, Once> wrappers = new HashMap<>();
    private int version = 0;

    private class Once implements Observer<T> {
        final Observer<? super T> observer;
        int seen = version;

        Once(Observer<? super T> observer) {
            this.observer = observer;
        }

        @Override
        public void onChanged(T value) {
            // Example: observed at version 0, seen is 0; setValue makes version 1, so the value
            // passes and seen becomes 1; a redelivery, as on a lifecycle restart, finds 1 == 1 and
            // stops.
            if (seen == version) return;
            seen = version;
            observer.onChanged(value);
        }
    }

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        Once once = new Once(observer);
        wrappers.put(observer, once);
        super.observe(owner, once);
    }

    @Override
    public void observeForever(@NonNull Observer<? super T> observer) {
        Once once = new Once(observer);
        wrappers.put(observer, once);
        super.observeForever(once);
    }

    @Override
    public void removeObserver(@NonNull Observer<? super T> observer) {
        Once once = wrappers.remove(observer);
        // The Once itself may be passed, as LiveData does when an owner is destroyed; then its
        // entry is removed by value.
        if (once == null) wrappers.values().remove(observer);
        super.removeObserver(once != null ? once : observer);
    }

    @Override
    public void setValue(T value) {
        version++;
        super.setValue(value);
    }
}
