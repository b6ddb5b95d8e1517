/*
 * Drives page changes from one Runnable that reposts itself on a main-thread Handler, so every
 * step runs on the UI thread. startAutoScroll clears any pending post before queuing a new one, so
 * repeated calls do not stack, and detaching from the window removes it.
 */
package com.ralrelin.digitokiql.iql.Banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that, once startAutoScroll is called, moves one page every interval, wrapping
 * around at either end. Direction LEFT moves back; any other value moves forward.
 */
public class AutoScrollViewPager extends ViewPager {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds, read on each repost, so a change applies from the next step.
     */
    private long interval = 3000;
    private int direction = RIGHT;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            // Reposts even when scrollOnce did nothing, so scrolling begins once the adapter has
            // two pages.
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void startAutoScroll() {
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() < 2) {
            return;
        }
        int count = adapter.getCount();
        // With 3 pages, forward from page 2 gives 3, which wraps to 0; LEFT from page 0 gives -1,
        // which wraps to 2.
        int next = direction == LEFT ? getCurrentItem() - 1 : getCurrentItem() + 1;
        if (next < 0) {
            next = count - 1;
        } else if (next >= count) {
            next = 0;
        }
        setCurrentItem(next, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // After reattaching, startAutoScroll must be called again.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
