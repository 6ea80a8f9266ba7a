/*
 * Declares reading a place value and setting it from a local.
 */
package soot.HjToJimple.util;

import soot.Local;
import soot.Value;

public interface Place extends HjObject {
  
  public Value getPlaceValue();
  
  public void setPlaceLocal(Local placeLocal);
}
