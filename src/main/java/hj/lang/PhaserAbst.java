package hj.lang;

/**
 * The implementation behind an HJ phaser (hj.runtime.wsh.PhaserImpl).
 */
public abstract class PhaserAbst
{
}
