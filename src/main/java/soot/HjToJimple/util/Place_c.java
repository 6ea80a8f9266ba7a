/*
 * Stores the place in the local slot inherited from HjObject_c, with getPlaceValue and
 * setPlaceLocal forwarding to its accessors. clone builds a new Place_c holding the same local, or
 * an empty one.
 */
package soot.HjToJimple.util;

import soot.Local;
import soot.Value;

public class Place_c extends HjObject_c implements Place {
  
  public Place_c() {
    super();
  }

  public Place_c(Local placeLocal) {
    super(placeLocal);
  }
  
  public Value getPlaceValue() {
    return getLocalValue();
  }
  
  public void setPlaceLocal(Local placeLocal) {
    setLocalValue(placeLocal);
  }

  public HjObject clone() {
    if (getLocalValue() != null) {
      return new Place_c((Local) getLocalValue());
    }
    return new Place_c();
  }
  
  public String toString() {
    return "Place: " + getPlaceValue();
  }
}
