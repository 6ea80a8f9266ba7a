package hj.lang;

import hj.runtime.wsh.PhaserImpl;

/**
 * A phaser: activities registered on it step through phases together with next.
 */
public class phaser
{
	private final PhaserAbst impl;

	/** A new phaser; the creating activity is registered on it in every mode. */
	public phaser()
	{
		// PhaserImpl registers the current activity, if any, in SIG_WAIT_SINGLE.
		impl = new PhaserImpl();
	}

	public PhaserAbst getPhaser()
	{
		return impl;
	}
}
