package hj.runtime.wst.adaptive;

import hj.lang.place;
import hj.runtime.common.Configuration;
import hj.runtime.wst.Trace;
import hj.runtime.wst.WstConfiguration;

import java.util.Iterator;
import java.util.Random;

/**
 * Worker thread that runs stolen and local work. It keeps two deques: help-first async frames in
 * _hfDeque and work-first continuations in _wfDeque. When POLICY is 'a' it switches between the
 * two policies as it runs.
 */
public class Worker extends Thread {
    public final int id, index;

    public int status;

    /**
     * Statistics only. Each plain counter counts how often a rule fired, and the matching *_switch
     * counter counts the times that rule actually changed the policy.
     */
    public int PROFILE_eval = 0;
    public int PROFILE_stack_bound = 0;
    public int PROFILE_stack_bound_switch = 0;
    public int PROFILE_task_bound = 0;
    public int PROFILE_task_bound_switch = 0;
    public int PROFILE_steal_rate_fast = 0;
    public int PROFILE_steal_rate_fast_switch = 0;
    public int PROFILE_steal_rate_slow = 0;
    public int PROFILE_steal_rate_slow_switch = 0;
    public int PROFILE_reset = 0;
    public int PROFILE_reset_switch = 0;
    public int PROFILE_help_first_asyncs = 0;
    public int PROFILE_work_first_asyncs = 0;

    public final static int STATUS_READYTOGO    = 0;
    public final static int STATUS_STEALING     = 1;
    public final static int STATUS_RUNNING      = 2;
    public final static int STATUS_SUSPENDED    = 3;
    public final static int STATUS_ABORT        = 4;
    public final static int STATUS_TERM         = 5;

    public final static int SCHED_HELPFIRST = 10;
    public final static int SCHED_WORKFIRST = 11;

    public static int SCHED_SWITCHING_DEQUE_THRESHOLD;
    private static int SCHED_POLICY_REVISIT_INTERVAL;
    private static int SCHED_STACK_DEPTH_THRESHOLD;

    // State of the adaptive scheduling policy.
    private int _pgsCount = 0;
    private int _policyRevisitClock = SCHED_POLICY_REVISIT_INTERVAL;
    private int _lastDequeSize = 0;

    private int _sched_policy = SCHED_HELPFIRST; // We start out in HelpFirst

    private final Deque<ContinuationFrame> _wfDeque;
    private final Deque<BfAsyncFrame> _hfDeque;

    private final Closure closure; // closure of the current task executing this
    // worker.

    // Steal statistics
    private int numSteals = 0;
    private int numStealAttempts = 0;

    public Worker(int idx, Closure initClosure)
    {
        id = idx;
        // Slots of per-worker counter arrays lie 16 apart, so workers do not share a cache line.
        index = idx * 16;

        if (initClosure != null)
            closure = initClosure;
        else closure = new Closure(); // create an empty closure.

        // Both deques are built with an Abort sentinel, and steal() treats a sentinel result the
        // same as an empty deque.
        _hfDeque = new DequeNoLeak<>(BfAsyncFrame.Abort);
        _wfDeque = new DequeNoLeak<>(ContinuationFrame.Abort);

        initializeAdaptiveParameters();

        if (WstConfiguration.POLICY == 'h')
            this.set_sched_policy(SCHED_HELPFIRST);
        else if (WstConfiguration.POLICY == 'w')
            this.set_sched_policy(SCHED_WORKFIRST);
    }

    public void initializeAdaptiveParameters()
    {
        // Every worker starts in help-first mode. The constructor then overrides this when a fixed
        // 'h' or 'w' policy is configured.
        this.set_sched_policy(SCHED_HELPFIRST);

        // These statics are shared by all workers, and each constructor rewrites them with the
        // same configured values.
        SCHED_SWITCHING_DEQUE_THRESHOLD = WstConfiguration.POLICY_DEQUE_LIMIT;
        // The threshold is raised to at least the thread count. For example, a limit of 4 with 8
        // threads gives 8.
        if(Configuration.INIT_THREADS_PER_PLACE > SCHED_SWITCHING_DEQUE_THRESHOLD)
            SCHED_SWITCHING_DEQUE_THRESHOLD = Configuration.INIT_THREADS_PER_PLACE;

        SCHED_POLICY_REVISIT_INTERVAL = WstConfiguration.POLICY_INTERVAL;
        if(Configuration.INIT_THREADS_PER_PLACE > SCHED_POLICY_REVISIT_INTERVAL)
            SCHED_POLICY_REVISIT_INTERVAL = Configuration.INIT_THREADS_PER_PLACE;

        SCHED_STACK_DEPTH_THRESHOLD = WstConfiguration.POLICY_STACK_DEPTH;
    }

    public place place()
    {
        return null;
    }

    @Override
    public void run() {

        // The worker id is added to the seed so that workers started in the same millisecond pick
        // different victims.
        Random rand = new Random(System.currentTimeMillis() + this.id);
        WorkerExecutable work = null;

        //If there is a finish scope, this thread was created with an initclosure.
        //In this case, we create a new task with the initclosure, and continue to work.
        if (this.closure.getFinishScope() != null)
            work = new ContinuationFrame(this.closure);

        int victimId = this.id;
        int numWorkers = Runtime.getNumWorkers();
        Worker victim = null;
        int count;

        while (!Runtime.done) {
            if (work == null) {
                this.status = STATUS_STEALING;
                if (WstConfiguration.REPORTING)
                    Trace.line(10, this + " goes stealing");
            }

            // Select a victim using some strategy ... here: uniform
            // probability
            victimId = (int) (rand.nextDouble() * numWorkers);
            count = 0;
            while (work == null && !Runtime.done) {
                count++;

                // The walk is cyclic and skips this worker. If it lands on its own id, victim
                // still holds the previous choice, and that worker is tried again.
                do {
                    victimId = (victimId + 1) % numWorkers;
                    if (victimId != id)
                        victim = Runtime.getWorker(victimId);
                } while (victim == null);

                work = victim.steal(this);
                if (WstConfiguration.REPORTING && work != null)
                    Trace.line(10, this + " stole a work: " + work + " from "
                            + victim);
            }

            // The inner loop can exit on done with work still null, so the check is needed before
            // startWork.
            if (Runtime.done)
                return;

            // We got a provably good steal!
            work = startWork(work);
            if (WstConfiguration.REPORTING)
                Trace.line(0, this + " got provabaly good steal " + work);

            // Null means this worker's local deques are drained.
            if (work == null) {
                // we have gone through all jobs => steal more
                if (WstConfiguration.POLICY == 'a') {
                    // Perform a work-first -> help-first collapse.
                    PROFILE_reset++;
                    if (sched_policy() == SCHED_WORKFIRST) {
                        PROFILE_reset_switch++;
                        // With an interval of 1 or less, every push already triggers an
                        // evaluation, so the evaluation runs now instead of forcing help-first.
                        if (SCHED_POLICY_REVISIT_INTERVAL <= 1) {
                            evaluateSchedulePolicy();
                        } else {
                            set_sched_policy(SCHED_HELPFIRST);
                        }
                    }

                    // Reset policy values
                    _lastDequeSize = 0;
                    _pgsCount = 0;
                    _policyRevisitClock = SCHED_POLICY_REVISIT_INTERVAL;
                }
            }
        }
    }


    /**
     * Returns the first ready work from any finish that has delayed asyncs. Null entries are
     * skipped, and null means nothing is ready.
     */
    private WorkerExecutable evaluateAllDelayedAsyncs() {

        Iterator<FinishTreeNode> finishIterator = FinishTreeNode.FinishWithDelayedAsyncs.iterator();

        while(finishIterator.hasNext()) {
            FinishTreeNode finish = finishIterator.next();

            if(finish != null)
            {
                WorkerExecutable work = finish.evaluateDelayedAsyncs(this);
                if(work != null)
                    return work;
            }

        }

        return null;
    }


    private WorkerExecutable startWork(WorkerExecutable executable) {
        //This function returns one of the following:
        // 1. the next executable to run, if and when available
        // 2. null, meaning no more local work

        this.status = STATUS_RUNNING;
        if (WstConfiguration.REPORTING) {
            String type;
            if (executable instanceof BfAsyncFrame)
                type = "hfJob";
            else if (executable instanceof ContinuationFrame)
                type = "cont";
            else
                type = executable.getClass().toString();
            Trace.line(20, this + " starts working on " + executable + " ("
                    + type + ")");
        }

        // The closure is reloaded from the executable before it runs, because the worker reuses
        // one closure for every task.
        this.closure.initializeFromExecutable(executable);

        try {
            // Depth counts only the frames of this task, which is what the stack-depth rule in
            // evaluateSchedulePolicy measures.
            closure.stackDepth = 0;

            if (executable instanceof ContinuationFrame &&
                    ((ContinuationFrame) executable).head == null) {
                System.out.println("head is null");
            }

            executable.execute(this);

            this.status = STATUS_TERM;
            WorkerExecutable work = taskTerminating();
            if (WstConfiguration.REPORTING)
                Trace.line(0, this + " terminates");

            if (work != null)
                return work;

        } catch (WorkerBlockedException e) {
            this.status = STATUS_SUSPENDED;
            if (WstConfiguration.REPORTING)
                Trace.line(0, this + " is blocked");
            if (e.work != null) {
                return e.work;
            }
        } catch (WorkerAbortException e) {
            this.status = STATUS_ABORT;
            if (WstConfiguration.REPORTING)
                Trace.line(0, this + " aborts because of steal");
            WorkerExecutable work = taskTerminating();
            if (work != null)
                return work;
        } catch (Exception e) {
            // Any other exception stops the whole runtime.
            e.printStackTrace();
            Runtime.done = true;
            return null;
        }

        return findProvablyGoodSteal();
    }

    /**
     * A frame that is not ready is parked as a delayed async. The finish counter is incremented
     * only for frames that go on the deque.
     */
    public void pushBfAsync(BfAsyncFrame frame) {
        if(!frame.isHjTaskReady())
            pushDelayedAsync((DelayedAsync) frame);
        else {
            FinishTreeNode finish = frame.getFinishScope();

            finish.incLocalCounter(this);

            _hfDeque.pushBottom(frame);

            // Once a help-first frame exists under this finish, stopFinish takes the slow path
            // that can suspend.
            finish.fast = false;
            if (WstConfiguration.REPORTING)
                Trace.line(0, this + " pushes hfJob " + frame + " to HfDeque");

            PROFILE_help_first_asyncs++;

            if (WstConfiguration.POLICY == 'a') {
                // The clock drops by one for each async of either kind. At zero it triggers an
                // evaluation, which resets it.
                if (--_policyRevisitClock <= 0)
                    evaluateSchedulePolicy();
            }
        }
    }

    /**
     * Packages the current frame chain as a stealable continuation and then clears head, so the
     * worker continues with an empty task context.
     */
    public void pushContinuation() {
        FinishTreeNode finish = getCurrentFinishScope();
        assert this.closure.head != null : this + " head is null";

        ContinuationFrame frame = new ContinuationFrame(this.closure);
        if (WstConfiguration.REPORTING)
            Trace.line(0, this + " pushes wfFrame " + frame
                    + " to WfDeque, head = " + closure.head);
        _wfDeque.pushBottom(frame);

        finish.incLocalCounter(this);
        closure.head = null; // when in the middle of LeapFrog, it's essential
        // that the current task context is cleared.

        PROFILE_work_first_asyncs++;
        if (WstConfiguration.POLICY == 'a') {
            if (--_policyRevisitClock <= 0)
                evaluateSchedulePolicy();
        }
    }

    /**
     * An empty bottom means the continuation pushed earlier has been stolen, so the rest of this
     * task must be abandoned.
     */
    public void popAndAbortOnSteal() throws WorkerAbortException {
        ContinuationFrame f = _wfDeque.popBottom();
        if (f == null)
            throw new WorkerAbortException();
        if (WstConfiguration.REPORTING)
            Trace.line(0, this + " popes wfFrame " + f + " from WfDeque");
        f.getFinishScope().decLocalCounter(this);
        closure.head = f.head;

        _pgsCount++;
    }

    // ////////////////
    // ADAPTIVE PART
    // ////////////////

    private void evaluateSchedulePolicy() {
        int size = _hfDeque.size();

        PROFILE_eval++;

        if (WstConfiguration.REPORTING)
            Trace.line(3, this + " revisiting sched_policy: last_deque="
                    + _lastDequeSize + " curr_size=" + size + " pgscount="
                    + _pgsCount);

        // Policy by maximum depth of unrolled task stack.
        if (closure.stackDepth >= SCHED_STACK_DEPTH_THRESHOLD) {
            PROFILE_stack_bound++;
            if (sched_policy() == SCHED_WORKFIRST) {
                // Switch to a help-first policy to keep at most one task on the
                // stack until everyone comes back down.
                PROFILE_stack_bound_switch++;
                set_sched_policy(SCHED_HELPFIRST);
            }
        } else
            // Policy by size of deque.
            if (size >= SCHED_SWITCHING_DEQUE_THRESHOLD) {
            // The local work deque for this worker is over a stable
            // size, switch to work first schedule policy project to
            // drain the queue a bit.
            PROFILE_task_bound++;
            if (sched_policy() == SCHED_HELPFIRST) {
                PROFILE_task_bound_switch++;
                set_sched_policy(SCHED_WORKFIRST);
            }
        } else
            // Policy by work-stealing rate.
            if ((size + _pgsCount) >= _lastDequeSize) {
            // Since the last time we checked, there have been as many
            // steals as tasks we have completed. This is the
            // work-stealing rate, let's switch over to work first to hurry
            // things up a bit!
            PROFILE_steal_rate_slow++;
            if (sched_policy() == SCHED_HELPFIRST) {
                PROFILE_steal_rate_slow_switch++;
                set_sched_policy(SCHED_WORKFIRST);
            }
        } else {
            // We are getting more than one steal per async. Switch to
            // help-first for the time being...
            PROFILE_steal_rate_fast++;
            if (sched_policy() == SCHED_WORKFIRST) {
                PROFILE_steal_rate_fast_switch++;
                set_sched_policy(SCHED_HELPFIRST);
            }
        }

        // The clock, baseline and pop count are reset on every evaluation, so each window is
        // measured on its own.
        _policyRevisitClock = SCHED_POLICY_REVISIT_INTERVAL;
        _lastDequeSize = size;
        _pgsCount = 0;
    }

    /**
     * Called on the victim by the thief. Help-first frames are tried before continuations.
     * numStealAttempts counts every call, numSteals only the successful ones.
     */
    private WorkerExecutable steal(Worker thief) {

        numStealAttempts++;

        BfAsyncFrame o = _hfDeque.steal();
        WorkerExecutable w;
        FinishTreeNode finish;
        if (o != null && !o.isAbort()) {
            // got an HJ task
            w = o;
            finish = o.getFinishScope();
        } else {
            ContinuationFrame c = _wfDeque.steal();
            if (c != null && !c.isAbort()) {
                // got a continuation
                w = c;
                finish = c.getFinishScope();
            } else {
                // nothing to steal from this deque ...
                return null;
            }
        }

        // The thief checks into the finish, and the steal is recorded against the victim.
        finish.checkIn(thief);
        finish.incStealCounter(this);

        numSteals++;

        return w;
    }

    /**
     * Takes only frames belonging to the given finish, trying continuations first. A foreign frame
     * is pushed back, so deque order is unchanged.
     */
    private WorkerExecutable getMoreLocalWork(FinishTreeNode finish) {
        ContinuationFrame c = _wfDeque.popBottom();
        if (c != null) {
            if (c.getFinishScope() == finish) {
                _pgsCount++;
                finish.decLocalCounter(this);
                return c;
            }
            else
                // the frame is not local, try the other queue
                _wfDeque.pushBottom(c);
        }

        BfAsyncFrame b = _hfDeque.popBottom();
        if (b != null) {
            if (b.getFinishScope() == finish) {
                _pgsCount++;
                finish.decLocalCounter(this);
                return b;
            }
            else
                // the frame is not local, put it back
                _hfDeque.pushBottom(b);
        }

        return null;
    }

    /**
     * Unlike getMoreLocalWork, this accepts frames from any finish and tries help-first frames
     * first. The worker checks into the frame's finish.
     */
    private WorkerExecutable findProvablyGoodSteal() {
        // take local work from the bottom of the deques, if any
        WorkerExecutable f;
        FinishTreeNode finish;

        BfAsyncFrame bf = _hfDeque.popBottom();

        if (bf == null) {
            ContinuationFrame c = _wfDeque.popBottom();
            if (c == null)
                return null;

            f = c;
            finish = c.getFinishScope();
        }
        else {
            f = bf;
            finish = bf.getFinishScope();
        }

        finish.checkIn(this);
        finish.decLocalCounter(this);
        _pgsCount++;

        return f;
    }

    /**
     * Order: local work of this finish, then a checkout that leaves zero and verifies completion,
     * then delayed asyncs, and only then the attempt to win the continuation.
     */
    private WorkerExecutable taskTerminating() {
        FinishTreeNode finish = closure.getFinishScope();

        //See if we have more local work, and return it
        WorkerExecutable f = getMoreLocalWork(finish);
        if (f != null)
            return f;

        //If there is no more local work, check if the finish is completed
        if (finish.checkOut(this) == 0 && finish.verifyComplete()) {

            if (WstConfiguration.REPORTING)
                Trace.line(0, finish + " is verified to be complete (except delayed asyncs)");

            //STEP: Check if there are delayed asyncs.
            if(WstConfiguration.SUPPORT_DELAYED_ASYNCS)
            {
                f = finish.evaluateDelayedAsyncs(this);

                //There are delayed asyncs, therefore the finish is not completed
                if (f != null) {
                    return f;
                }
            }

            //STEP: try to win the continuation. The continuation may be null,
            // which means the whole computation is done.
            if (finish.completeForContinuation()) {

                if (WstConfiguration.REPORTING)
                    Trace.line(0, this + " won the continuation after "
                            + finish);

                // A null continuation belongs to the outermost finish, so the whole computation is
                // finished.
                if (finish.suspendedContinuation == null)
                    Runtime.done = true;

                return finish.suspendedContinuation;
            }

        }

        return null;
    }

    public void startFinish() {
        Closure c = this.closure;
        // The new node is a child of the current scope, and stopFinish restores that parent.
        c.setFinishScope(new FinishTreeNode(c.getFinishScope(), this));
    }

    public void stopFinish() throws WorkerBlockedException {
        FinishTreeNode finish = getCurrentFinishScope();

        // Only pushBfAsync clears fast in this file, so a finish with only continuations pushed
        // ends on the fast path.
        if (finish.fast)
            stopFinishFast();
        else
            stopFinishSlow();
    }

    public void stopFinishFast() {
        closure.setFinishScope(closure.getFinishScope().parent);
    }

    /**
     * Returns true only when the finish completes here. Otherwise it throws WorkerBlockedException
     * carrying local work, or null.
     */
    public boolean stopFinishSlow() throws WorkerBlockedException {
        Closure c = this.closure;
        FinishTreeNode finish = c.getFinishScope();
        c.setFinishScope(finish.parent);

        assert c.head != null : "closure.head is null";

        // The continuation is captured after the scope is reset to the parent, so resuming it
        // continues in the parent finish.
        finish.suspendedContinuation = new ContinuationFrame(c);
        WorkerExecutable f = getMoreLocalWork(finish);

        if (f == null) {
            if (WstConfiguration.REPORTING)
                Trace.line(0, this + " completes all local task under " + finish);
            if (finish.checkOut(this) == 0 && finish.verifyComplete())
            {
                if (WstConfiguration.SUPPORT_DELAYED_ASYNCS) {
                    f = finish.evaluateDelayedAsyncs(this);
                    //There are delayed asyncs, therefore the finish is not completed
                    if (f != null)
                        throw new WorkerBlockedException(f);
                }

                // NOTE: this is the case where we had an unbalanced bag of
                // tasks: those on the local DQ finished before any
                // steal and execution on the shared Q. We have to check
                // here to see if there is a completeForContinuation().
                if (finish.completeForContinuation()) {
                    // Only completion of the main finish ends the runtime here.
                    if (finish == FinishTreeNode.mainFinishScope)
                        Runtime.done = true;
                    return true;
                }
            }
        }

        status = STATUS_SUSPENDED;
        if (WstConfiguration.REPORTING)
            Trace.line(0, this + " suspended on finish " + finish
                    + " suspended closure = " + c);

        throw new WorkerBlockedException(f);
    }

    // ////////////////
    // ADAPTIVE PART
    // ////////////////

    public void set_sched_policy(int _sched_policy) {
        this._sched_policy = _sched_policy;
    }

    public int sched_policy() {
        return _sched_policy;
    }

    public int getNumSteals() {return numSteals;}
    public int getNumStealAttempts() {return numStealAttempts;}
    public Closure getClosure()
    {
        return closure;
    }

    public FinishTreeNode getCurrentFinishScope() {
        return closure.getFinishScope();
    }

    @Override
    public String toString() {
        return "Worker " + id;
    }

    public void startTimer() {
        Runtime.startTimer();
    }

    public void stopTimer() {
        Runtime.stopTimer();
    }

    /**
     * Frames form a linked stack through next, with head as the innermost frame.
     */
    public void beginMethod(ActivationFrame af) {
        this.closure.stackDepth++;
        af.next = closure.head;
        closure.head = af;
    }

    public void endMethodFast() {
        closure.stackDepth--;
        closure.head = closure.head.next;
    }

    /**
     * Resumes the caller frame after popping. The increment and decrement around execute balance
     * out, so the net depth change is -1.
     */
    public void endMethodSlow() throws WorkerException {
        assert closure.head != null : this + "'s head is null";

        closure.head = closure.head.next;
        if (closure.head != null) {
            closure.stackDepth++;
            closure.head.execute(this);
            closure.stackDepth--;
        }
        closure.stackDepth--;
    }

    public void endMethodSlow(Object retObject) throws WorkerException {
        closure.head = closure.head.next;

        if (closure.head != null) {
            // A null return value leaves the caller's result untouched.
            if (retObject != null)
                closure.head.setReturnResult(retObject);
            closure.stackDepth++;
            closure.head.execute(this);
            closure.stackDepth--;
        }
        else
            assert (retObject == null);
        closure.stackDepth--;
    }

    /**
     * Ready frames go to pushBfAsync and others are parked on their finish. The two methods hand a
     * frame to each other only on opposite readiness results.
     */
    public void pushDelayedAsync(DelayedAsync frame) {
        if(frame.isHjTaskReady()) {
            if (WstConfiguration.REPORTING)
                Trace.line(20, this + ": push delayed async: " + frame + " (ready)");

            pushBfAsync(frame);
        }
        else {
            if (WstConfiguration.REPORTING)
                Trace.line(20, this + ": push delayed async: " + frame + " (not ready)");
            FinishTreeNode finish = frame.getFinishScope();

            finish.addDelayedAsync(frame);
        }
    }
}
