/*
 * Adds a phaser mode local to the value held by HjObject_c, which is either a local or an array
 * element with an index and optional offset. The mode is kept in its own box, appended to the
 * superclass's use boxes and readable through getModeValue.
 */
package soot.HjToJimple.util;

import java.util.List;

import soot.Local;
import soot.Value;

public class Phaser_c extends HjObject_c implements Phaser {
  
  protected HjValueBox phaserModeBox;
  
  public Phaser_c(Local phaserLocal, Local phaserModeLocal) {
    super(phaserLocal);
    // Checked only when Java assertions are enabled; otherwise a null mode is boxed as given.
    assert phaserModeLocal != null;
    phaserModeBox = new HjValueBox(phaserModeLocal);
  }
  
  public Phaser_c(Local arrayLocal, Value indexValue, Local phaserModeLocal) {
    super(arrayLocal, indexValue);
    assert phaserModeLocal != null;
    phaserModeBox = new HjValueBox(phaserModeLocal);
  }
  
  public Phaser_c(Local arrayLocal, Value indexValue, Value offsetValue, Local phaserModeLocal) {
    super(arrayLocal, indexValue, offsetValue);
    assert phaserModeLocal != null;
    phaserModeBox = new HjValueBox(phaserModeLocal);
  }
  
  public List getUseBoxes() {
    // The mode box comes last, after the boxes returned by the superclass.
    List useBoxes = super.getUseBoxes();
    useBoxes.add(phaserModeBox);
    return useBoxes;
  }
  
  public String toString() {
    return "Phaser: " + super.toString() + " with mode: " +
        phaserModeBox.getValue();
  }
  
  public Value getModeValue() {
    return phaserModeBox.getValue();
  }
}
