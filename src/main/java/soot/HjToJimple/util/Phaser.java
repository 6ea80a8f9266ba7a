package soot.HjToJimple.util;

import soot.Value;

/**
 * Adds a mode value that is carried alongside the phaser object itself.
 */
public interface Phaser extends HjObject {
  
  /**
   * Get the Phaser Mode.
   * 
   * @return Value containing the phaser mode.
   */
  public Value getModeValue();
 
}
