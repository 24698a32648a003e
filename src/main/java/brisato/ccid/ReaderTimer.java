package brisato.ccid;

import android.os.Handler;

/**
 * An idle timer: each reader event restarts the count, and with a handler and a callback the
 * callback runs once the given seconds pass without an event. Without them it schedules nothing.
 */
class ReaderTimer {
    private final Handler handler;
    private final Runnable callback;
    private final long idleMillis;

    ReaderTimer(Handler handler, Runnable callback, byte idleSeconds) {
        this.handler = handler;
        this.callback = callback;
        // 30 seconds gives 30000 ms. Multiplying by 1000L keeps the product a long.
        this.idleMillis = idleSeconds * 1000L;
    }

    void onConnect() {
        this.restart();
    }

    void onTransfer() {
        this.restart();
    }

    void onStatusPoll() {
        this.restart();
    }

    void onStateChange() {
        this.restart();
    }

    private void restart() {
        if (this.handler != null && this.callback != null) {
            // Removing first leaves at most one pending callback and restarts the count.
            this.handler.removeCallbacks(this.callback);
            this.handler.postDelayed(this.callback, this.idleMillis);
        }
    }
}
