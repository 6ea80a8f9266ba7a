package hj.runtime.wsh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;

/**
 * The work-sharing runtime's own services: the current activity, blocking waits, isolation and the
 * read and write checks.
 */
public class WshRuntime_c {
    private static final ReentrantReadWriteLock global = new ReentrantReadWriteLock();
    /**
     * Object isolation maps each object to one of these by identity hash, so unrelated objects may
     * share a lock and exclude each other.
     */
    private static final ReentrantLock[] locks = new ReentrantLock[64];
    private static final ConcurrentHashMap<Location, Shadow> shadows = new ConcurrentHashMap<Location, Shadow>();

    static {
        for (int i = 0; i < locks.length; i++)
            locks[i] = new ReentrantLock();
    }

    /** The activity the current worker runs, or null outside the workers. */
    public static Activity getCurrentWshActivity() {
        Thread t = Thread.currentThread();
        return t instanceof ActivityRunner ? ((ActivityRunner) t).activity : null;
    }

    /**
     * Waits on monitor until done holds; a worker that waits lets the pool start another worker,
     * so the activities it waits for still run.
     */
    public static void await(Object monitor, BooleanSupplier done) {
        try {
            ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
                public boolean block() throws InterruptedException {
                    // managedBlock asks isReleasable first and calls block only while the
                    // condition is false.
                    synchronized (monitor) {
                        while (!done.getAsBoolean())
                            monitor.wait();
                    }
                    // True tells the pool the wait is over, so block is not called again.
                    return true;
                }

                public boolean isReleasable() {
                    synchronized (monitor) {
                        return done.getAsBoolean();
                    }
                }
            });
        } catch (InterruptedException e) {
            // The interrupt status is restored before wrapping, so code further up still sees it.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Isolation is a count, so nested regions keep checks off until the outermost one ends.
     */
    private static void isolated(int delta) {
        Activity a = getCurrentWshActivity();
        if (a != null)
            a.isolation += delta;
    }

    /** Global isolation excludes every other isolated region. */
    public static void startIsolation() {
        // The write lock also waits out object isolation, which holds the read lock.
        global.writeLock().lock();
        isolated(1);
    }

    public static void stopIsolation() {
        isolated(-1);
        global.writeLock().unlock();
    }

    /**
     * Isolation on objects excludes the isolated regions on any of them. Each object maps to one of
     * the locks, which are taken in order; returns them for stopIsolation.
     */
    public static int[] startIsolation(Object[] objects) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object o : objects) {
            // floorMod keeps the index in 0..63 even when the identity hash is negative.
            int id = Math.floorMod(System.identityHashCode(o), locks.length);
            // Each lock is listed once, so it is locked and unlocked the same number of times.
            if (!ids.contains(id))
                ids.add(id);
        }
        // All callers take locks in ascending order, so two regions never wait on each other in a
        // cycle.
        Collections.sort(ids);
        // The read lock lets object regions run together but never alongside a global region.
        global.readLock().lock();
        int[] taken = new int[ids.size()];
        for (int i = 0; i < taken.length; i++) {
            taken[i] = ids.get(i);
            locks[taken[i]].lock();
        }
        isolated(1);
        return taken;
    }

    public static void stopIsolation(int[] taken) {
        isolated(-1);
        // Locks are released in the reverse of the order they were taken.
        for (int i = taken.length - 1; i >= 0; i--)
            locks[taken[i]].unlock();
        global.readLock().unlock();
    }

    /**
     * The read and write checks: an access (to a field of o when index is -1, else to element
     * index of array o) is allowed unless an activity that may run in parallel with the current
     * one wrote that location, or, for a write, read it. Two accesses may run in parallel when
     * neither is ordered before the other by async and finish. Accesses in isolated regions are
     * not checked. A refused access throws IllegalStateException.
     */
    public static void check(ActivityRunner worker, Object o, int index, boolean read) {
        Activity a = worker == null ? null : worker.activity;
        // Outside a worker or inside an isolated region, no access is recorded.
        if (a == null || a.isolation > 0 || o == null)
            return;
        // A field uses index -1 and element 5 of an array uses index 5. Each location keeps its
        // shadow for the rest of the run.
        shadows.computeIfAbsent(new Location(o, index), l -> new Shadow()).access(a.step, read, describe(o, index));
    }

    private static String describe(Object o, int index) {
        String name = o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
        return index < 0 ? name : name + "[" + index + "]";
    }

    private static final class Location {
        private final Object o;
        private final int index;

        Location(Object o, int index) {
            this.o = o;
            this.index = index;
        }

        public boolean equals(Object other) {
            return other instanceof Location && ((Location) other).o == o && ((Location) other).index == index;
        }

        public int hashCode() {
            // Identity hash matches equals, which compares o by reference, so objects with their
            // own equals stay separate locations.
            return System.identityHashCode(o) * 31 + index;
        }
    }

    /** The last write of a location and the reads since, that no later access is ordered after. */
    private static final class Shadow {
        private Dpst writer;
        private final List<Dpst> readers = new ArrayList<Dpst>();

        synchronized void access(Dpst step, boolean read, String location) {
            // Both reads and writes conflict with a parallel last write.
            if (writer != null && Dpst.mayHappenInParallel(writer, step))
                throw new IllegalStateException("data race: " + (read ? "read" : "write") + " of " + location
                        + " may run in parallel with a write by another activity");
            if (read) {
                // Only reads that may run in parallel with this one are kept beside it.
                readers.removeIf(r -> !Dpst.mayHappenInParallel(r, step));
                readers.add(step);
                return;
            }
            for (Dpst r : readers)
                if (Dpst.mayHappenInParallel(r, step))
                    throw new IllegalStateException("data race: write of " + location
                            + " may run in parallel with a read by another activity");
            // Every remaining read is ordered before this write, or it would have thrown, so all
            // are dropped.
            readers.clear();
            writer = step;
        }
    }
}
