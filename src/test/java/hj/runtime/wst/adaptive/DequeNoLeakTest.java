/*
 * Checks the work-stealing deque, first on one thread and then under contention. The owner pushes
 * and pops at the bottom while thieves steal from the top. A steal that loses a race returns the
 * ABORT value given to the constructor instead of an item.
 */
package hj.runtime.wst.adaptive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class DequeNoLeakTest {
    private static final Integer ABORT = -1;

    @Test
    public void ownerPopsNewestThievesStealOldestPastGrowth() {
        Deque<Integer> d = new DequeNoLeak<>(ABORT);
        for (int i = 0; i < 200; i++)
            d.pushBottom(i);
        // The items are 0..199 in push order, so the oldest is 0 and the newest is 199.
        assertEquals(200, d.size());
        assertEquals(Integer.valueOf(0), d.steal());
        assertEquals(Integer.valueOf(199), d.popBottom());
        for (int i = 1; i < 199; i++)
            assertEquals(Integer.valueOf(i), d.steal());
        // On an empty deque both ends give null, not ABORT.
        assertNull(d.popBottom());
        assertNull(d.steal());
        assertEquals(0, d.size());
    }

    @Test(timeout = 60000)
    public void concurrentPopAndStealTakeEachItemOnceAndLosersGetAbort() throws Exception {
        final int n = 200000;
        Deque<Integer> d = new DequeNoLeak<>(ABORT);
        ConcurrentHashMap<Integer, Boolean> taken = new ConcurrentHashMap<>();
        AtomicInteger duplicates = new AtomicInteger();
        // Thieves stop only once every item has been taken by someone, so the joins below end only
        // after all n items are counted.
        AtomicInteger remaining = new AtomicInteger(n);
        Thread[] thieves = new Thread[3];
        for (int t = 0; t < thieves.length; t++) {
            thieves[t] = new Thread(() -> {
                while (remaining.get() > 0) {
                    Integer x = d.steal();
                    // Null means the deque was empty and ABORT means a lost race; neither is an
                    // item.
                    if (x != null && x != ABORT) {
                        if (taken.put(x, true) != null)
                            duplicates.incrementAndGet();
                        remaining.decrementAndGet();
                    }
                }
            });
            thieves[t].start();
        }
        for (int i = 0; i < n; i++) {
            d.pushBottom(i);
            // Every third push the owner pops its newest item, racing with the thieves. Null means
            // a thief got there first.
            if (i % 3 == 0) {
                Integer x = d.popBottom();
                if (x != null) {
                    if (taken.put(x, true) != null)
                        duplicates.incrementAndGet();
                    remaining.decrementAndGet();
                }
            }
        }
        for (Thread t : thieves)
            t.join();
        assertEquals(0, duplicates.get());
        // Each of the n items was taken exactly once, and the abort value never got through as an
        // item.
        assertEquals(n, taken.size());
        assertTrue(!taken.containsKey(ABORT));
    }
}
