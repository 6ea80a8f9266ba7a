package hj.runtime.wsh;

import java.util.HashMap;
import java.util.Map;

import hj.lang.PhaserAbst;
import hj.lang.phaserMode;
import hj.runtime.wsh.phaser.PhaserRegMode;

/**
 * A phaser: its phase advances once every activity registered to signal has signalled; activities
 * registered to wait wait for that. An activity that signals without waiting may signal the
 * following phases ahead of the others.
 */
public class PhaserImpl extends PhaserAbst {
    public enum Mode {
        SIG, WAIT, SIG_WAIT, SIG_WAIT_SINGLE;

        boolean signals() {
            return this != WAIT;
        }

        boolean waits() {
            return this != SIG;
        }

        /** Whether an activity registered in this mode may register a child in mode m. */
        boolean covers(Mode m) {
            // A child never gets more than its parent has: SIG cannot give WAIT, and only
            // SIG_WAIT_SINGLE can give SIG_WAIT_SINGLE.
            return (signals() || !m.signals()) && (waits() || !m.waits()) && (this == SIG_WAIT_SINGLE || m != SIG_WAIT_SINGLE);
        }
    }

    public static Mode PhaserModeToImplMode(phaserMode mode) {
        // valueOf throws IllegalArgumentException if the two enums' constant names differ.
        return Mode.valueOf(mode.name());
    }

    private int phase;
    private int signalers;
    /** Signals counted for the current phase and, from signal-only activities, for later ones. */
    private final Map<Integer, Integer> arrivals = new HashMap<Integer, Integer>();
    /** The single statement chosen to run at each phase, by its operation id. */
    private final Map<Integer, String> singles = new HashMap<Integer, String>();

    /** A new phaser; the current activity, if any, is registered on it in every mode. */
    public PhaserImpl() {
        Activity creator = WshRuntime_c.getCurrentWshActivity();
        if (creator != null)
            creator.registrations.add(register(new PhaserRegMode(this, Mode.SIG_WAIT_SINGLE), null));
    }

    /** Registers an activity at the phase of from, the registration of its parent, if any. */
    synchronized Registration register(PhaserRegMode spec, Registration from) {
        // A child starts at its parent's phase, which may lag the phaser's own phase.
        Registration r = new Registration(spec, from == null ? phase : from.phase);
        if (r.mode.signals())
            signalers++;
        return r;
    }

    private void advance() {
        // Several phases can pass at once when signal-only activities signalled ahead. With no
        // signalers, the phase stays where it is.
        while (signalers > 0 && arrivals.getOrDefault(phase, 0) >= signalers) {
            // Passed phases are removed from arrivals, so the map holds only pending ones.
            arrivals.remove(phase);
            phase++;
        }
        // Wakes waiters even when no phase passed; each waiter rechecks its condition.
        notifyAll();
    }

    /** True for the first activity to ask at that phase; all must name the same single statement. */
    synchronized boolean electSingle(int atPhase, String opId) {
        // putIfAbsent makes the first caller at a phase the one that runs the statement.
        String chosen = singles.putIfAbsent(atPhase, opId);
        if (chosen != null && !chosen.equals(opId))
            throw new IllegalStateException("next single: activities reached different single statements ("
                    + chosen + ", " + opId + ")");
        return chosen == null;
    }

    /** The registration of one activity on this phaser, with the phase that activity is in. */
    final class Registration {
        final PhaserRegMode spec;
        final Mode mode;
        int phase;
        boolean signalled;

        Registration(PhaserRegMode spec, int phase) {
            this.spec = spec;
            this.mode = spec.mode;
            this.phase = phase;
        }

        PhaserImpl phaser() {
            return PhaserImpl.this;
        }

        void signal() {
            synchronized (PhaserImpl.this) {
                // An activity signals at most once per phase; await clears signalled.
                if (!mode.signals() || signalled)
                    return;
                signalled = true;
                // Counted at the activity's own phase, which for a signal-only activity may be
                // ahead of the phaser's.
                arrivals.merge(phase, 1, Integer::sum);
                advance();
            }
        }

        /** Ends this activity's phase; one registered to wait first waits for the phaser to pass it. */
        void await() {
            if (mode.waits())
                WshRuntime_c.await(PhaserImpl.this, () -> PhaserImpl.this.phase > phase || signalers == 0);
            synchronized (PhaserImpl.this) {
                // A signal-only activity does not wait; it simply moves ahead one phase.
                phase++;
                signalled = false;
                // With no signalers nothing else advances the phaser, so it follows the furthest
                // activity.
                if (signalers == 0 && PhaserImpl.this.phase < phase)
                    PhaserImpl.this.phase = phase;
            }
        }

        /** Stops counting this activity as a signaller. */
        void drop() {
            synchronized (PhaserImpl.this) {
                if (!mode.signals())
                    return;
                signalers--;
                // Takes back the signal only if its phase has not yet passed; a signal for a
                // passed phase is already spent.
                if (signalled && phase >= PhaserImpl.this.phase)
                    arrivals.merge(phase, -1, Integer::sum);
                advance();
            }
        }

        /** Counts this activity again, from the phaser's current phase. */
        void resume() {
            synchronized (PhaserImpl.this) {
                if (mode.signals())
                    signalers++;
                // Rejoins at the phaser's current phase and drops any lead it had.
                phase = PhaserImpl.this.phase;
                signalled = false;
            }
        }
    }
}
