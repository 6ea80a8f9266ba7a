/*
 * Checks the finish-tree node of the adaptive work-stealing runtime. The first test drives its
 * counters by hand: local pushes, steals, check-in and check-out, and when it reports completion
 * and hands the continuation to a single caller. It also covers delayed asyncs that become ready.
 * The second test runs a finish of many help-first asyncs plus one delayed async through the
 * worker's slow path. Each test runs a frame as main on a two-worker runtime and collects results
 * into arrays that are checked afterwards.
 */
package hj.runtime.wst.adaptive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class FinishTreeNodeTest {
    /** Runs frame as the main frame of a two-worker runtime. */
    private static void runMain(ActivationFrame frame) {
        new Runtime(2, false, false).startWorkers(frame);
    }

    @Test(timeout = 60000)
    public void finishCompletesOnlyWhenNoTaskIsActiveAndEveryFrameIsTaken() {
        final boolean[] seen = new boolean[9];
        runMain(new ActivationFrame() {
            @Override
            public void execute(Worker w) {
                Worker victim = Runtime.getWorker(1);
                FinishTreeNode f = new FinishTreeNode(null, w);
                // Counted on worker 1's counter, so completion must also account for a frame that
                // another worker pushed.
                f.incLocalCounter(victim); // the victim pushes a frame
                // The caller's own check-out leaves nothing active, but the pushed frame keeps the
                // finish incomplete.
                seen[0] = f.checkOut(w) == 0;
                seen[1] = f.verifyComplete(); // the frame is still on a deque
                f.checkIn(w); // a thief takes it
                f.incStealCounter(victim);
                seen[2] = f.verifyComplete(); // the thief is still running it
                // Completion needs both the thief checked out and the steal accounted for, so only
                // now is it true.
                seen[3] = f.checkOut(w) == 0 && f.verifyComplete();
                seen[4] = f.completeForContinuation();
                // The second call returns false, so at most one worker resumes the code after the
                // finish.
                seen[5] = f.completeForContinuation(); // only one caller wins

                final boolean[] ready = {false};
                DelayedAsync parked = new DelayedAsync(f) {
                    @Override
                    public boolean isHjTaskReady() {
                        return ready[0];
                    }

                    @Override
                    public void execute(Worker w) {
                    }
                };
                f.addDelayedAsync(parked);
                // A delayed async that is not ready is not handed out, and null comes back.
                seen[6] = f.evaluateDelayedAsyncs(w) == null;
                ready[0] = true;
                seen[7] = f.evaluateDelayedAsyncs(w) == parked;
                // Handing out the ready async checked w in again, so this check-out returns 0.
                seen[8] = f.checkOut(w) == 0; // the caller was checked in again to run it
            }
        });
        assertArrayEquals(new boolean[] {true, false, false, true, true, false, true, true, true}, seen);
    }

    @Test(timeout = 60000)
    public void helpFirstAsyncsAndADelayedAsyncAllRunBeforeTheFinishEnds() {
        final int n = 2000;
        final AtomicInteger count = new AtomicInteger();
        final int[] atEnd = new int[2];
        runMain(new ActivationFrame() {
            @Override
            public void execute(Worker w) {
                // pc records where to resume: case 0 opens the finish and pushes the work, and
                // case 1 runs after it.
                switch (pc) {
                case 0:
                    w.startFinish();
                    FinishTreeNode f = w.getCurrentFinishScope();
                    // Pushed first, but it is only ready after all n counters have run, so the
                    // finish has to park it and evaluate it again later.
                    w.pushBfAsync(new DelayedAsync(f) {
                        @Override
                        public boolean isHjTaskReady() {
                            return count.get() >= n;
                        }

                        @Override
                        public void execute(Worker w) {
                            atEnd[0] = count.get();
                        }
                    });
                    for (int i = 0; i < n; i++)
                        w.pushBfAsync(new BfAsyncFrame(f) {
                            @Override
                            public void execute(Worker w) {
                                count.incrementAndGet();
                            }
                        });
                    // pc is set before stopFinishSlow so that a resumed frame goes to case 1. With
                    // no break, a finish that completes at once falls through into case 1 as well.
                    pc = 1;
                    w.stopFinishSlow();
                case 1:
                    atEnd[1] = count.get();
                    w.endMethodSlow();
                }
            }
        });
        // The delayed async saw all n increments, and the code after the finish also saw n.
        assertArrayEquals(new int[] {n, n}, atEnd);
    }
}
