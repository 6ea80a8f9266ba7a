/*
 * Declares access to a dist held as a value with its type.
 */
package soot.HjToJimple.util;

import soot.Local;
import soot.Type;
import soot.Value;

public interface Dist extends HjObject {
	public Value getDistValue();
	public Type getDistType();
	public void setDist(Local local);
}
