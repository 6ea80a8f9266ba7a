/*
 * Region object whose value is exposed as a readable and replaceable Jimple local.
 */
package soot.HjToJimple.util;

import soot.Local;

public interface Region extends HjObject {

	public Local getRegionLocal();

	public void setRegionLocal(Local local);

}
