package hj.runtime.wsh.phaser;

import hj.lang.PhaserAbst;
import hj.runtime.wsh.PhaserImpl;

/**
 * A phaser and the mode an activity is to be registered on it in.
 */
public class PhaserRegMode {
    public final PhaserAbst phaser;
    public final PhaserImpl.Mode mode;

    /**
     * Both values are stored as given, with no null check.
     */
    public PhaserRegMode(PhaserAbst phaser, PhaserImpl.Mode mode) {
        this.phaser = phaser;
        this.mode = mode;
    }
}
