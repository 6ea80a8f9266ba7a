/*
 * Gives access to an HjObject whose local value is an array base.
 */
package soot.HjToJimple.util;

import soot.Local;
import soot.Value;

public interface HjArray extends HjObject {
	public Value getHjArray();
	public void setHjArray(Local arrayBase);
}
