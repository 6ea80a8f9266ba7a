/*
 * Marker type for Baf asynchronous invoke instructions that adds nothing to MethodArgInst.
 */
package soot.baf;

public interface AsyncInvokeInst extends MethodArgInst {
}
