/*
 * Shows a progress bar whose value moves only forward, each time through a 500 ms decelerating
 * animation. Callers record a target, and a background Timer, started in every constructor, checks
 * every 500 ms whether that target is ahead of the last animated value. If it is, the Timer posts
 * an animation to the UI thread. The Timer stops once the target reaches 100 or the view is
 * detached.
 */
package com.garderia.icsmobile.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class SmoothProgressBar extends ProgressBar {
    /**
     * Both fields are read and written by callers, the Timer thread and the UI thread, hence
     * volatile. currentProg is the value last handed to the animator, and newProg is the highest
     * value requested so far.
     */
    private volatile int currentProg;
    private volatile int newProg;
    private Timer updateTimer;
    /**
     * This interval matches ANIMATION_DURATION, so each animation ends about when the next tick
     * may start another.
     */
    private static final int UI_UPDATE_INTERVAL = 500;
    private static final int ANIMATION_DURATION = 500;

    public SmoothProgressBar(Context context) {
        super(context);
        create();
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        create();
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        create();
    }

    /**
     * Only records the target; the Timer applies it on its next tick, at most about 500 ms later.
     * For example, calls with 40 and then 30 leave newProg at 40.
     */
    public void incSmoothProgress(int progress) {
        // Only increase the progress. i.e. Never decrease the progress.
        if (progress > newProg)
            newProg = progress;
    }

    public void incSmoothProgressImmediately(int progress) {
        if (progress > newProg)
            newProg = progress;

        // Only increase the progress. i.e. Never decrease the progress.
        if (newProg > currentProg) {
            // The runnable runs on the UI thread, where the animator is started. It reads newProg
            // when it runs, so a higher request made in between is included.
            post(new Runnable() {
                @Override
                public void run() {
                    currentProg = newProg;
                    // Use ObjectAnimator to achieve smooth progress animation
                    ObjectAnimator anim = ObjectAnimator.ofInt(SmoothProgressBar.this, "progress", currentProg);
                    anim.setDuration(ANIMATION_DURATION);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();
                }
            });
        }
    }

    private void create() {
        // Starts from whatever progress the superclass already holds, for example one set from XML
        // attributes.
        currentProg = newProg = super.getProgress();

        // Periodically animate towards any pending progress until it reaches 100
        updateTimer = new Timer();
        updateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // cancel() only stops later ticks, so this tick still animates the final step;
                // with newProg 100 and currentProg 80, the bar still goes to 100.
                if (newProg >= 100)
                    updateTimer.cancel();
                if (newProg > currentProg)
                    incSmoothProgressImmediately(currentProg);
            }
        }, 0, UI_UPDATE_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A Timer that is already canceled ignores further cancel() calls, so this is harmless
        // after the stop at 100.
        super.onDetachedFromWindow();
        // The bar is gone: its timer ends too, short of 100 or not.
        updateTimer.cancel();
    }
}
