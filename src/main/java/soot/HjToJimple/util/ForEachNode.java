/*
 * Extends RSTNode with mutatable and finish-label flags, each readable and writable.
 */
package soot.HjToJimple.util;

public interface ForEachNode extends RSTNode {
	public boolean isMutatable();
	public boolean needFinishLabel();
	public void isMutatable(boolean value);
	public void needFinishLabel(boolean value);
}
