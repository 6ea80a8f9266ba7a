package hj.runtime.wsh;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executor;

import hj.lang.Future;
import hj.lang.activity;
import hj.runtime.wsh.phaser.PhaserRegMode;

/**
 * An activity of the work-sharing runtime; the compiler makes one subclass per async, whose
 * runHjTask holds the async's body. An activity counts in the finish it was spawned in: that
 * finish waits for it and receives the exceptions it throws.
 */
public abstract class Activity extends activity {
    /**
     * The finish this activity was spawned in; it waits for the activity and receives its
     * exceptions.
     */
    Finish finish;
    /**
     * Finishes this activity has opened, innermost first; while it is empty, spawns count in
     * finish.
     */
    private final Deque<Finish> openFinishes = new ArrayDeque<Finish>();
    final List<PhaserImpl.Registration> registrations = new ArrayList<PhaserImpl.Registration>();
    private Future future;
    private Dpst asyncNode;
    /** The step this activity is in, for the read and write checks. */
    Dpst step;
    /** Depth of the isolated regions the activity is in. */
    int isolation;

    public Activity() {
    }

    /** An activity registered on each phaser of the list (PhaserRegMode) in its mode. */
    public Activity(List phaserRegModes) {
        // Each child joins at its parent's phase on that phaser, or at the phaser's own phase when
        // there is no parent.
        Activity parent = WshRuntime_c.getCurrentWshActivity();
        for (Object o : phaserRegModes) {
            PhaserRegMode m = (PhaserRegMode) o;
            PhaserImpl phaser = (PhaserImpl) m.phaser;
            registrations.add(phaser.register(m, parent == null ? null : parent.registrationOn(phaser)));
        }
    }

    public abstract void runHjTask();

    /** Whether the activity may start; an async that awaits a condition overrides this. */
    public boolean isHjTaskReady() {
        return true;
    }

    private Finish currentFinish() {
        // peek gives the finish pushed most recently.
        return openFinishes.isEmpty() ? finish : openFinishes.peek();
    }

    private Dpst scope() {
        // New tree nodes go under the innermost open finish, or under this activity's async node.
        return openFinishes.isEmpty() ? asyncNode : openFinishes.peek().node;
    }

    /**
     * Spawns this activity from the current one, counted in its innermost finish, and runs it on
     * the workers; future, if given, receives its return value.
     */
    public void spawn(Executor workers, Future future) {
        // Must be called from a running activity: outside one, parent is null and the next line
        // throws NullPointerException.
        Activity parent = WshRuntime_c.getCurrentWshActivity();
        this.future = future;
        finish = parent.currentFinish();
        asyncNode = new Dpst(parent.scope(), Dpst.ASYNC);
        step = new Dpst(asyncNode, Dpst.STEP);
        // The parent's code after the async becomes a new step to the right of the child's async
        // node, so it may run in parallel with the child.
        parent.step = new Dpst(parent.scope(), Dpst.STEP);
        // Counted before the child can run, so the finish never sees a count of 0 while the child
        // is still pending.
        finish.enter();
        workers.execute(() -> run(workers));
    }

    /** Runs this activity on the workers inside a root finish, and waits for every activity. */
    public void runAsRoot(Executor workers) {
        Finish root = new Finish(new Dpst(null, Dpst.FINISH));
        finish = root;
        asyncNode = new Dpst(root.node, Dpst.ASYNC);
        step = new Dpst(asyncNode, Dpst.STEP);
        root.enter();
        workers.execute(() -> run(workers));
        // Returns only when the root and everything counted in the root finish have ended.
        root.await();
        root.rethrow();
    }

    private void run(Executor workers) {
        // Runs only on an ActivityRunner; on any other thread the cast fails.
        ActivityRunner runner = (ActivityRunner) Thread.currentThread();
        // The runner's previous activity is saved and restored, so it is current again afterwards.
        Activity outer = runner.activity;
        runner.activity = this;
        // A task that is not ready is queued again and stays counted in its finish, so the finish
        // keeps waiting until it has run.
        if (!isHjTaskReady()) {
            runner.activity = outer;
            Thread.yield();
            workers.execute(() -> run(workers));
            return;
        }
        try {
            runHjTask();
        } catch (Throwable t) {
            // Any Throwable, Errors included, goes to the spawning finish instead of the worker.
            finish.add(t);
        } finally {
            // Dropping the registrations stops phasers from waiting on an activity that has ended.
            for (PhaserImpl.Registration r : registrations)
                r.drop();
            // Wakes get(); setValue, if called at all, has already run.
            if (future != null)
                future.complete();
            runner.activity = outer;
            // leave comes last: once the count reaches 0 the finish may return, so the steps above
            // must already be done.
            finish.leave();
        }
    }

    public void startFinish() {
        // The finish node goes under the current scope, and the activity's next step goes under
        // that node.
        Finish f = new Finish(new Dpst(scope(), Dpst.FINISH));
        openFinishes.push(f);
        step = new Dpst(f.node, Dpst.STEP);
    }

    /**
     * Waits for every activity spawned in the innermost finish, then throws what they threw. While
     * it waits, the activity does not hold its phasers back.
     */
    public void stopFinish() {
        Finish f = openFinishes.pop();
        // Without the drop, a child waiting on a phaser this activity is registered on would never
        // see it signal, and the finish would never end.
        for (PhaserImpl.Registration r : registrations)
            r.drop();
        f.await();
        // Each registration resumes from the phaser's current phase, not the phase it held before
        // the finish.
        for (PhaserImpl.Registration r : registrations)
            r.resume();
        // Code after the finish is a new step to the right of the finish node, so it is ordered
        // after everything inside it.
        step = new Dpst(scope(), Dpst.STEP);
        // Thrown only after the step and registrations are restored, so the activity is consistent
        // if the exception propagates.
        f.rethrow();
    }

    /** Hands an exception to the innermost finish, which throws it when it ends. */
    public void pushException(Throwable t) {
        currentFinish().add(t);
    }

    /** The value of this future activity. */
    public void setAsyncReturn(Object value) {
        // Only valid for an activity started with runAsyncWithReturn; otherwise future is null.
        future.setValue(value);
    }

    PhaserImpl.Registration registrationOn(Object phaser) {
        for (PhaserImpl.Registration r : registrations)
            if (r.phaser() == phaser)
                return r;
        return null;
    }

    /** A registration for a child is allowed only in a mode this activity has on that phaser. */
    public PhaserRegMode checkPhaserUse(PhaserRegMode m) {
        PhaserImpl.Registration r = registrationOn(m.phaser);
        // A child may receive only a mode that this activity's own mode covers.
        if (r == null || !r.mode.covers(m.mode))
            throw new IllegalStateException("an activity registers a child on a phaser only in a mode it has itself ("
                    + m.mode + ")");
        return m;
    }

    public void checkPhaserUse(List phaserRegModes) {
        for (Object m : phaserRegModes)
            checkPhaserUse((PhaserRegMode) m);
    }

    /** This activity's registrations (PhaserRegMode), which a child inherits. */
    public List getPhaserRegModeList() {
        List<PhaserRegMode> list = new ArrayList<PhaserRegMode>();
        // Returns the original specs, not the phases reached since.
        for (PhaserImpl.Registration r : registrations)
            list.add(r.spec);
        return list;
    }

    /** Signals on every phaser this activity may signal on, then waits on those it may wait on. */
    public void doNext() {
        // Signals first, so activities waiting on each other's signals cannot deadlock.
        doSignal();
        doWait();
    }

    public void doSignal() {
        for (PhaserImpl.Registration r : registrations)
            r.signal();
    }

    public void doWait() {
        for (PhaserImpl.Registration r : registrations)
            r.await();
    }

    /**
     * next with a single statement: after the phase, returns 1 to the one activity that runs the
     * statement and 0 to the others; doNext2 then holds all until it is done.
     */
    public int doNext1(String opId) {
        doNext();
        for (PhaserImpl.Registration r : registrations)
            if (r.mode == PhaserImpl.Mode.SIG_WAIT_SINGLE)
                return r.phaser().electSingle(r.phase, opId) ? 1 : 0;
        throw new IllegalStateException("next single needs a SIG_WAIT_SINGLE registration");
    }

    public void doNext2() {
        // This second next holds the other activities until the single statement has run.
        doNext();
    }

    /** A finish: the activities it waits for and the exceptions they threw. */
    static final class Finish {
        final Dpst node;
        private int active;
        private final List<Throwable> exceptions = new ArrayList<Throwable>();

        Finish(Dpst node) {
            this.node = node;
        }

        synchronized void enter() {
            active++;
        }

        synchronized void leave() {
            // The last activity to leave wakes await.
            if (--active == 0)
                notifyAll();
        }

        synchronized void add(Throwable t) {
            exceptions.add(t);
        }

        void await() {
            WshRuntime_c.await(this, () -> active == 0);
        }

        /** One exception is thrown as it is; several, or a checked one, in a RuntimeException. */
        synchronized void rethrow() {
            if (exceptions.isEmpty())
                return;
            Throwable first = exceptions.get(0);
            if (exceptions.size() == 1 && first instanceof RuntimeException)
                throw (RuntimeException) first;
            if (exceptions.size() == 1 && first instanceof Error)
                throw (Error) first;
            // With three exceptions, the first becomes the cause and the other two are suppressed.
            RuntimeException all = new RuntimeException(exceptions.size() + " exception(s) in a finish", first);
            for (Throwable t : exceptions.subList(1, exceptions.size()))
                all.addSuppressed(t);
            throw all;
        }
    }
}
