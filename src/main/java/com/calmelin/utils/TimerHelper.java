package com.calmelin.utils;

import java.util.Timer;
import java.util.TimerTask;

public class TimerHelper
{
    public interface TickListener {
        void onTick(TimerHelper instance);
    }

    private Timer timer;
    private TickTask task;
    private TickListener listener;
    private String timerName = null;

    class TickTask extends TimerTask {

        @Override
        public void run() {

            // Runs on the timer's own thread, not on the caller's.
            if (listener != null)
            {
                listener.onTick(TimerHelper.this);
            }
        }
    }

    public TimerHelper(TickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Stops the timer
     */
    public void stop() {

        // Both references are cleared because a cancelled Timer or TimerTask cannot be scheduled
        // again, so the next start creates new ones.
        if (task != null)
        {
            task.cancel();
            task = null;
        }

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Starts a new timer on a new thread
     *
     * @param delay Delay in milliseconds
     * @param interval Interval in milliseconds
     */
    public void start(int delay, int interval) {

        // A second start without a stop keeps the running schedule and ignores the new delay and
        // interval.
        if (task == null) {  task = new TickTask();  }
        if (timer == null) {
            timer = new Timer(timerName != null ? timerName : "TimerService");

            timer.schedule(task, delay, interval);
        }
    }

    /**
     * Sets the name of the timer
     */
    public void setTimerName(String timerName) {  this.timerName = timerName;  }
}
