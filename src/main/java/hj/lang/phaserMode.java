package hj.lang;

/**
 * How an activity is registered on a phaser: it may signal, wait, or both; SIG_WAIT_SINGLE may
 * also run next with a single statement.
 */
public enum phaserMode
{
	/**
	 * PhaserImpl.Mode is looked up by these names, so both enums must keep the same constants.
	 */
	SIG, WAIT, SIG_WAIT, SIG_WAIT_SINGLE
}
