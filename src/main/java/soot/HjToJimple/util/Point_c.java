/*
 * Represents a point in one of two forms: a single local or value kept in the HjObject_c slot, or
 * a list of index values each wrapped in an HjValueBox. getUseBoxes reports whichever form is
 * present. clone keeps the local form when a local value exists, and otherwise rebuilds the index
 * form. Index accessors, getRank and the copy methods read indexList directly.
 */
package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import soot.Local;
import soot.PrimType;
import soot.Type;
import soot.UnitPrinter;
import soot.Value;
import soot.jimple.Jimple;

public class Point_c extends HjObject_c implements Point {
  
  
  protected List<HjValueBox> indexList;
  
  /**
   * Computed only by the index-list constructor. It stays false for the other constructors and is
   * not updated by setIndexList or setIndexBoxes.
   */
  private boolean isPrimitiveIndex;
  
  public Point_c() {
    super();
  }

  public Point_c(Value pointValue) {
    super(pointValue);
  }
  
  public Point_c(Local pointLocal) {
    super(pointLocal);
  }

  /**
   * True only when every index has a PrimType, so an empty list gives true with rank 0. For
   * example, indices of type int and int give true, while int followed by an object type gives
   * false.
   */
  public Point_c(List<Value> indexList) {
    super();
    this.indexList = new ArrayList<HjValueBox>();
    isPrimitiveIndex = true;
    Iterator indexIter = indexList.iterator();
    while (indexIter.hasNext()) {
      Value index = (Value) indexIter.next();
      Type t = index.getType();
      isPrimitiveIndex = isPrimitiveIndex && t instanceof PrimType;
      this.indexList.add(new HjValueBox(index));
    }
  }
  
  public Local getPointLocal() {
    return (Local) getLocalValue();
  }
  
  public void setPointLocal(Local pointLocal) {
    setLocalValue(pointLocal);
  }
  
  public List getUseBoxes() {
    ArrayList useBoxesList = new ArrayList();
    if (getLocalValueBox() != null) {
      useBoxesList.add(getLocalValueBox());
    }
    if (indexList != null) {
      useBoxesList.addAll(indexList);
    }
    return useBoxesList;
  }

  /**
   * Requires an index list; a point built only from a local has none, so this method, getRank and
   * the copy methods need the index form.
   */
  public List<Value> getIndexList() {
    ArrayList<Value> indexValueList = new ArrayList<Value>();
    Iterator<HjValueBox> indexBoxIter = indexList.iterator();
    while (indexBoxIter.hasNext()) {
      indexValueList.add(indexBoxIter.next().getValue());
    }
    return indexValueList;
  }
  
  /**
   * Reuses an existing list by clearing it, so anyone holding the list from getIndexBoxes sees the
   * new boxes.
   */
  public void setIndexList(List<Value> indexList) {
    if (this.indexList == null) {
      this.indexList = new ArrayList<HjValueBox>();
    } else {
      this.indexList.clear();
    }
    Iterator<Value> indexIter = indexList.iterator();
    while (indexIter.hasNext()) {
      this.indexList.add(new HjValueBox(indexIter.next()));
    }
  }
  
  /**
   * Returns the live list rather than a copy. With no indices it returns an empty list.
   */
  public List<HjValueBox> getIndexBoxes() {
    if (indexList != null) {
      return indexList;
    } else {
      return Collections.emptyList();
    }
  }
  
  public void setIndexBoxes(List<HjValueBox> indexBoxList) {
    indexList = indexBoxList;
  }
  
  public HjObject clone() {
    if (getLocalValue() != null) {
      return new Point_c(getLocalValue());
    }
    // Index values go through Jimple.cloneIfNecessary, so the clone does not share those
    // expression values.
    return new Point_c(cloneIndexList());
  }
  
  public String toString() {
    if (indexList == null) {
      return "Point: " + getPointLocal();
    }
    // Index form prints each value followed by a space after a leading space, for example " i j "
    // for indices i and j.
    String str = " ";
    Iterator<HjValueBox> indexIter = indexList.iterator();
    while (indexIter.hasNext()) {
      str += indexIter.next().getValue() + " ";
    }
    return str;
  }

  public void toString(UnitPrinter up) {
    if (indexList == null) {
      up.literal("Point: " + getPointLocal());
    } else {
      String str = " ";
      Iterator<HjValueBox> indexIter = indexList.iterator();
      while (indexIter.hasNext()) {
        str += indexIter.next().getValue() + " ";
      }
      up.literal(str);
    }
  }

  private List<Value> cloneIndexList() {
    List<Value> copy = new ArrayList<Value>();
    Iterator<Value> indexIter = getIndexList().iterator();
    while (indexIter.hasNext()) {
      Value indexVal = indexIter.next();
      copy.add(Jimple.cloneIfNecessary(indexVal));
    }
    return copy;
  }

  /**
   * Shallow: the same Value objects are placed in a new list.
   */
  public List<Value> copyIndexList() {
    ArrayList<Value> copy = new ArrayList<Value>();
    Iterator<Value> indexIter = getIndexList().iterator();
    while (indexIter.hasNext()) {
      Value indexVal = indexIter.next();
      copy.add(indexVal);
    }
    return copy;
  }

  public List<Type> copyIndexTypeList() {
    ArrayList<Type> copy = new ArrayList<Type>();
    Iterator<Value> indexIter = getIndexList().iterator();
    while (indexIter.hasNext()) {
      Value indexVal = indexIter.next();
      copy.add(indexVal.getType());
    }
    return copy;
  }

  public boolean isPrimitiveIndex() {
    return isPrimitiveIndex;
  }

  public int getRank() {
    return indexList.size();
  }
}
