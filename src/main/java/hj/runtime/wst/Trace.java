package hj.runtime.wst;

/**
 * Trace output of the work-stealing runtime.
 */
public class Trace {
    /**
     * Synchronized, so trace lines from concurrent workers print one at a time.
     */
    public static synchronized void line(int level, String msg) {
        System.err.println("[" + level + "] " + msg);
    }
}
