/*
 * A Handler bound to the main looper that keeps its owner only through a weak reference, so queued
 * messages don't keep the owner alive; getOwner returns null once the owner has been collected.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that holds its owner weakly.
 */
public class WeakHandler<T> extends Handler {

    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    public T getOwner() {
        return owner.get();
    }
}
