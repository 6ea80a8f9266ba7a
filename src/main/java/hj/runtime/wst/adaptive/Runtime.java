package hj.runtime.wst.adaptive;

import hj.runtime.common.Configuration;
import hj.runtime.wst.WstConfiguration;

/**
 * The work-stealing runtime. The static part is the registry the workers read; an instance starts
 * the workers on a main frame and returns when the whole computation is done.
 */
public class Runtime {
    /** Set once the outermost finish completes, or a task fails; workers stop on it. */
    public static volatile boolean done;

    /**
     * Empty before startWorkers, so getNumWorkers returns 0. Volatile, so the workers see the new
     * array.
     */
    private static volatile Worker[] workers = new Worker[0];
    private static long startTime, elapsedTime;

    private final int numWorkers;
    private final boolean statistics;

    /**
     * @param numWorkers number of worker threads
     * @param reporting  trace the scheduling events
     * @param statistics print each worker's steals when the run ends
     */
    public Runtime(int numWorkers, boolean reporting, boolean statistics) {
        this.numWorkers = numWorkers;
        this.statistics = statistics;
        // Other parts read the thread count from Configuration.
        Configuration.INIT_THREADS_PER_PLACE = numWorkers;
        WstConfiguration.REPORTING = reporting;
    }

    public static int getNumWorkers() {
        return workers.length;
    }

    /** The worker with the given id, or null while the workers are being created. */
    public static Worker getWorker(int id) {
        // Throws ArrayIndexOutOfBoundsException for an id outside 0..numWorkers-1.
        return workers[id];
    }

    /**
     * Runs mainFrame on worker 0 inside a root finish, lets the other workers steal, and waits
     * for all of them.
     */
    public void startWorkers(ActivationFrame mainFrame) {
        // Published before the root finish is made, because FinishTreeNode sizes its counters from
        // getNumWorkers().
        workers = new Worker[numWorkers];
        Closure mainClosure = new Closure();
        for (int i = 0; i < numWorkers; i++)
            workers[i] = new Worker(i, i == 0 ? mainClosure : null);
        FinishTreeNode root = new FinishTreeNode(null, workers[0]);
        FinishTreeNode.mainFinishScope = root;
        mainClosure.setFinishScope(root);
        mainClosure.head = mainFrame;

        // Cleared so the flag left by an earlier run does not stop the new workers at once.
        done = false;
        for (Worker w : workers)
            w.start();
        try {
            for (Worker w : workers)
                w.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status for the caller.
            Thread.currentThread().interrupt();
        }

        if (statistics)
            for (Worker w : workers)
                System.err.println(w + ": " + w.getNumSteals() + " steals of "
                        + w.getNumStealAttempts() + " attempts");
    }

    public static void startTimer() {
        startTime = System.nanoTime();
    }

    /** Prints the time since startTimer. */
    public static void stopTimer() {
        elapsedTime = System.nanoTime() - startTime;
        // Integer division truncates. For example, 2,500,000 ns prints 2 ms.
        System.err.println("Time: " + elapsedTime / 1000000 + " ms");
    }
}
