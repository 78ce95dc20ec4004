package com.tallelia.tele7solitaire.utils;

import android.content.Context;
import android.widget.Chronometer;

/**
 * A Chronometer that tells whether it runs, that is whether start was called since the last stop.
 */
public class MyChronometer extends Chronometer {

    private boolean running;

    public MyChronometer(Context context) {
        super(context);
    }

    @Override
    public void start() {
        super.start();
        running = true;
    }

    @Override
    public void stop() {
        super.stop();
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
