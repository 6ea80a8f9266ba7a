package hj.runtime.common;

/**
 * Settings shared by the HJ runtimes.
 */
public class Configuration {
    /** Number of worker threads at a place. */
    public static int INIT_THREADS_PER_PLACE = 1;
}
