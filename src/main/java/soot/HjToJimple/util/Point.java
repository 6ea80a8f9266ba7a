/*
 * Declares a point held either as one local or as a list of boxed index values, with copies of the
 * index values and their types, a primitive-index test and the rank.
 */
package soot.HjToJimple.util;

import java.util.List;

import soot.Local;
import soot.Type;
import soot.UnitPrinter;
import soot.Value;

public interface Point extends HjObject {
  
  public Local getPointLocal();
  
  public void setPointLocal(Local pointLocal);
  
  public List<Value> getIndexList();
  
  public List<HjValueBox> getIndexBoxes();
  
  public void setIndexList(List<Value> indexList);
  
  public void setIndexBoxes(List<HjValueBox> indexBoxList);
  
  public void toString(UnitPrinter up);

  public List<Value> copyIndexList();

  public List<Type> copyIndexTypeList();

  public boolean isPrimitiveIndex();

  public int getRank();

}
