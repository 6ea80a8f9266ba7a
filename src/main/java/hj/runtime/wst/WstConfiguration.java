package hj.runtime.wst;

/**
 * Settings of the work-stealing runtime. Workers read them when they are created.
 */
public class WstConfiguration {
    /** 'h' help-first, 'w' work-first, 'a' adaptive. */
    public static char POLICY = 'a';

    /** Help-first deque size at which the adaptive policy turns to work-first. */
    public static int POLICY_DEQUE_LIMIT = 16;

    /** Number of asyncs between two evaluations of the adaptive policy. */
    public static int POLICY_INTERVAL = 8;

    /** Frame depth at which the adaptive policy goes back to help-first. */
    public static int POLICY_STACK_DEPTH = 32;

    /** Trace the scheduling events through Trace.line. */
    public static boolean REPORTING = false;

    /** A finish looks at its parked asyncs before it completes. */
    public static boolean SUPPORT_DELAYED_ASYNCS = true;
}
