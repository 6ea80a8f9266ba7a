/*
 * Common view of async return statements: getOp gives the returned value.
 */
package soot.HjToJimple.jimple;

import soot.Value;

public interface HjFutureReturn {
   public Value getOp();

}
