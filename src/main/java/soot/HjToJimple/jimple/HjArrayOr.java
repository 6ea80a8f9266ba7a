/*
 * Lowers an HJ array restriction a | c into Jimple as a virtual call to restriction(c) on the
 * array, with the result assigned to a target value. The array and the restriction value are held
 * in boxes so getUseBoxes can expose them for rewriting, and generateStmts reads them back when
 * emitting code.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.util.HjValueBox;
import soot.Local;
import soot.RefType;
import soot.SootClass;
import soot.SootMethod;
import soot.Value;
import soot.ValueBox;
import soot.jimple.AssignStmt;
import soot.jimple.Jimple;
import soot.jimple.Stmt;

/*
 * a | a.restriction(c)
 */
public class HjArrayOr extends HjAbstractDistOper implements HjArrayOper {

  // array to be restricted
  protected ValueBox arrayValueBox;

  // restriction value
  protected ValueBox rValBox;

  public HjArrayOr() {
    super();
  }

  public HjArrayOr(Value arrayValue, Value rVal) {
    this.arrayValueBox = new HjValueBox(arrayValue);
    this.rValBox = new HjValueBox(rVal);
  }

  /**
   * The restriction value's uses are listed before the array's. Each value contributes its inner
   * use boxes, or its own box when it has none, as a plain local does.
   */
  public List getUseBoxes() {
    ArrayList useBoxes = new ArrayList();
    List valUseBoxes;

    // list the restriction value first
    valUseBoxes = rValBox.getValue().getUseBoxes();
    if (valUseBoxes.size() == 0) {
      useBoxes.add(rValBox);
    } else {
      useBoxes.addAll(valUseBoxes);
    }

    valUseBoxes = arrayValueBox.getValue().getUseBoxes();
    if (valUseBoxes.size() == 0) {
      useBoxes.add(arrayValueBox);
    } else {
      useBoxes.addAll(valUseBoxes);
    }

    return useBoxes;
  }

  /*
   * (non-Javadoc)
   * 
   * @see soot.HjToJimple.jimple.HjOperator#generateStmts(soot.HjToJimple.LocalGenerator)
   */
  public List<Stmt> generateStmts(LocalGenerator lg) {
    // A dropped result still needs a local: its type, the array's, selects the restriction.
    return generateStmts(lg.generateLocal(arrayValueBox.getValue().getType()), lg);
  }

  /*
   * (non-Javadoc)
   * 
   * @see soot.HjToJimple.jimple.HjOperator#generateStmts(soot.Value,
   * soot.HjToJimple.LocalGenerator)
   */
  public List<Stmt> generateStmts(Value retValue, LocalGenerator lg) {
    Local arrayLocal;
    List<Stmt> stmts = new ArrayList<Stmt>();

    // A non-local array expression is copied into a fresh local first, since the virtual call
    // needs a local receiver.
    if (this.arrayValueBox.getValue() instanceof Local) {
      arrayLocal = (Local) this.arrayValueBox.getValue();
    } else {
      arrayLocal = lg.generateLocal(this.arrayValueBox.getValue().getType());
      stmts.add(Jimple.v().newAssignStmt(arrayLocal, arrayValueBox.getValue()));
    }

    List paramList = new ArrayList();
    List typeList = new ArrayList();

    paramList.add(this.rValBox.getValue());
    typeList.add(this.rValBox.getValue().getType());

    AssignStmt assignStmt;
    // The method is resolved through the class hierarchy of the array local's static class, which
    // must be a RefType. The lookup uses the name restriction, the restriction value's type as the
    // sole parameter, and retValue's type as the return type, so the result target's type is part
    // of the lookup key.
    SootClass arrayClass = ((RefType) arrayLocal.getType()).getSootClass();

    SootMethod restMethod = Util.getMethodFromCH(arrayClass, "restriction", typeList, retValue.getType());

    assignStmt = Jimple.v().newAssignStmt(retValue,
        Jimple.v().newVirtualInvokeExpr(arrayLocal, restMethod.makeRef(), paramList));
    stmts.add(assignStmt);

    return stmts;
  }

  /**
   * The copy boxes the same array and restriction values anew rather than sharing this instance's
   * boxes.
   */
  public Object clone() {
    return new HjArrayOr(this.arrayValueBox.getValue(), this.rValBox.getValue());
  }

  public String toString() {
    return "HjArrayOr: " + arrayValueBox.getValue() + " | " + rValBox.getValue();
  }
}
