package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.util.HjObject;
import soot.RefType;
import soot.Type;

/**
 * Region entry for an isolated block, with an optional object list.
 */
public class HjIsolatedRegionExpr extends HjRegionEntry implements
		IsolatedRegionExpr {
	
	protected List objectList;
	
	public HjIsolatedRegionExpr() {
	}
	
	public HjIsolatedRegionExpr(RegionExit exit){
		this.regionExit = exit;
	}
	
	public List getObjects() {
		return objectList;
	}

	public void setObjects(List hjObjects) {
		objectList = hjObjects;
	}

	/**
	 * Returns an empty list when no objects are set. A list that is set but empty throws on
	 * next().
	 */
	public List getUseBoxes() {
		
		if (objectList != null) {
			ArrayList useBoxesList = new ArrayList();
			// only the first object's local is reported
			Iterator objectIter = objectList.iterator();
			HjObject hobject = (HjObject) objectIter.next();
			useBoxesList.add(hobject.getLocalValueBox());
			return useBoxesList;
		} else
			return Collections.emptyList();
	}
	
	public Type getType() {
		return RefType.v();
	}

	public Object clone() {
		return new HjIsolatedRegionExpr(
						   regionExit);
	}
	
	public String toString() {
		return entryType() +"Region Entry";
	}
	
	public String entryType() {
		return "Isolated";
	}
}
