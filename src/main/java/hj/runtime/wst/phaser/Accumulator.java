package hj.runtime.wst.phaser;

/**
 * Abstract class for the accumulator datatype used in implementing a phaser.
 */
abstract class Accumulator {
    
    /**
     * An enumeration for the accumulator opcodes when used in operations on phaser objects.
     * <ul>
     *  <li> <tt>SUM</tt> - addition operator
     *  <li> <tt>PROD</tt> - multiplication operator
     *  <li> <tt>MIN</tt> - minimum operator
     *  <li> <tt>MAX</tt> - maximum operator
     *  <li> <tt>ANY</tt> - any one value operator
     * </ul>
     */
    public enum Operator {
        SUM, PROD, MIN, MAX, ANY
    }
    
    /**
     * Parent phaser for this accumulator.
     */
    Phaser _phaser;
    
    /**
     * Every accumulator belongs to exactly one phaser, fixed at construction.
     */
    Accumulator(final Phaser phaser) {
        // set the phaser for this accumulator
        _phaser = phaser;
    }
    
    Phaser getPhaser() {
        return _phaser;
    }
    
    /**
     * Folds the values sent during the current phase into the result of the completed phase.
     */
    abstract void nextPhase();
}
