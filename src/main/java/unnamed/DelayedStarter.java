/*
 * Runs SupportBase.start either on a new background thread or on the current one, as selected by
 * kind. Kind 0 only queues a kind 1 copy on a fresh executor. Any other kind calls start directly
 * with a DirectExecutor, the default listener and false.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DelayedStarter implements Runnable {
    public final int kind;
    public final Context context;

    public DelayedStarter(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Context context = this.context;
        switch (kind) {
            case 0:
                // Hand the work to a single background thread as kind 1
                LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                // No core threads and a zero keep-alive let the single worker exit once its task
                // ends, so this executor, never shut down, keeps no idle thread.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 0L, unit, queue);
                executor.execute(new DelayedStarter(context, 1));
                return;
            default:
                SupportBase.start(context, new DirectExecutor(), SupportBase.DEFAULT_LISTENER, false);
                return;
        }
    }
}
