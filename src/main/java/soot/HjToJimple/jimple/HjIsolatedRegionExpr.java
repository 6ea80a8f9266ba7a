/*
 * Entry of an isolated region, holding a list of objects whose uses make up its use boxes; the
 * region exit comes from the constructor.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import soot.HjToJimple.util.HjObject;
import soot.RefType;
import soot.Type;

public class HjIsolatedRegionExpr extends HjRegionEntry implements
		IsolatedRegionExpr {
	
	/**
	 * Raw list; getUseBoxes treats each element as an HjObject.
	 */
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
	 * The uses of every object; an empty list when no objects are set.
	 */
	public List getUseBoxes() {
		
		if (objectList != null) {
			ArrayList useBoxesList = new ArrayList();
			for (Object hobject : objectList)
				useBoxesList.addAll(((HjObject) hobject).getUseBoxes());
			return useBoxesList;
		} else
			return Collections.emptyList();
	}
	
	public Type getType() {
		return RefType.v();
	}

	/**
	 * The copy keeps only the region exit; its object list starts unset.
	 */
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
