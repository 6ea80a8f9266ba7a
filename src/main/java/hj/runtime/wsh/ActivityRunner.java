package hj.runtime.wsh;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * A worker thread of the work-sharing runtime, with the activity it is running.
 */
public class ActivityRunner extends ForkJoinWorkerThread {
    /**
     * Set by Activity.run while an activity runs on this thread; null when none is running.
     */
    Activity activity;

    public ActivityRunner(ForkJoinPool pool) {
        super(pool);
    }
}
