package hj.runtime.wst.adaptive;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * A finish scope. It counts the tasks active in it, and per worker the frames of this finish that
 * the worker pushed less those it popped, and those stolen from it. The finish is complete when no
 * task is active and every pushed frame was popped or stolen; exactly one caller then wins its
 * continuation.
 */
public class FinishTreeNode {
    /** The finish whose completion ends the whole run. */
    public static FinishTreeNode mainFinishScope;

    /** Finishes that have parked asyncs. */
    public static final Set<FinishTreeNode> FinishWithDelayedAsyncs = ConcurrentHashMap.newKeySet();

    public FinishTreeNode parent;

    /** True until a help-first frame is pushed under this finish. */
    public volatile boolean fast = true;

    /** What runs once this finish completes; null for the outermost finish. */
    public volatile ContinuationFrame suspendedContinuation;

    /**
     * Starts at 1 for the creator, so the finish cannot complete before the creator checks out.
     */
    private final AtomicInteger active = new AtomicInteger(1);
    private final AtomicIntegerArray local, stolen;
    private final AtomicBoolean completed = new AtomicBoolean();
    private final List<DelayedAsync> delayedAsyncs = new ArrayList<>();

    /** A finish opened by creator, which is counted as its first active task. */
    public FinishTreeNode(FinishTreeNode parent, Worker creator) {
        this.parent = parent;
        // Slots are indexed by Worker.index (id * 16), so each worker's counters sit apart.
        local = new AtomicIntegerArray(Runtime.getNumWorkers() * 16);
        // The stolen array uses the same stride as local. For example, worker 2 counts at slot 32
        // in both.
        stolen = new AtomicIntegerArray(Runtime.getNumWorkers() * 16);
    }

    public void checkIn(Worker w) {
        active.incrementAndGet();
    }

    /** Returns the number of tasks still active. */
    public int checkOut(Worker w) {
        return active.decrementAndGet();
    }

    /**
     * Pushed frames count at this worker's slot. Its pops decrement the same slot.
     */
    public void incLocalCounter(Worker w) {
        local.incrementAndGet(w.index);
    }

    public void decLocalCounter(Worker w) {
        local.decrementAndGet(w.index);
    }

    /** Counts a frame stolen from victim. */
    public void incStealCounter(Worker victim) {
        // Counted at the victim's slot, so it balances the victim's pushes in verifyComplete.
        stolen.incrementAndGet(victim.index);
    }

    public boolean verifyComplete() {
        // The frame counters are read before the active count: a thief checks in before it counts
        // its steal, so a frame in flight is always seen in one or the other.
        for (int i = 0; i < local.length(); i += 16)
            if (local.get(i) != stolen.get(i))
                return false;
        // Zero active tasks completes the finish only after every worker's counters matched.
        return active.get() == 0;
    }

    /** True for exactly one caller. */
    public boolean completeForContinuation() {
        // compareAndSet gives one winner even when several workers see the finish complete at
        // once.
        return completed.compareAndSet(false, true);
    }

    public void addDelayedAsync(DelayedAsync frame) {
        // The list and the set change under one lock, so the set entry stays in step with this
        // finish's list.
        synchronized (delayedAsyncs) {
            delayedAsyncs.add(frame);
            FinishWithDelayedAsyncs.add(this);
        }
    }

    /**
     * Takes a parked async that has become ready, and checks the caller in again to run it.
     * Returns null when none is ready.
     */
    public WorkerExecutable evaluateDelayedAsyncs(Worker w) {
        synchronized (delayedAsyncs) {
            for (int i = 0; i < delayedAsyncs.size(); i++) {
                DelayedAsync frame = delayedAsyncs.get(i);
                if (frame.isHjTaskReady()) {
                    // Returns the first ready async in parking order, one per call.
                    delayedAsyncs.remove(i);
                    if (delayedAsyncs.isEmpty())
                        FinishWithDelayedAsyncs.remove(this);
                    // Checked in under the lock, so the finish cannot look complete between
                    // removal and the task starting.
                    checkIn(w);
                    return frame;
                }
            }
            return null;
        }
    }

    @Override
    public String toString() {
        // hashCode is not overridden, so this is the identity hash.
        return "Finish@" + Integer.toHexString(hashCode());
    }
}
