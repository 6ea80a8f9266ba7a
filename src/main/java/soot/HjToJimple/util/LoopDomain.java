/*
 * Describes the iteration domain of a loop region in one of three shapes: a list of sub-domains,
 * one domain value, or an initial, terminal and stride triple. The triple comes with a domain
 * operator and a stride operator, both front-end binary operators. Collectors gather the initial,
 * terminal or stride values or locals.
 */
package soot.HjToJimple.util;

import java.util.List;

import polyglot.ast.Binary.Operator;
import soot.Local;
import soot.Value;

/**
 * The domain of a loop region: a list of sub-domains, a single domain value (a region or a dist),
 * or an initial, terminal and stride triple with its operators.
 */
public interface LoopDomain {
  public void addDomain(LoopDomain domain);

  public void setSubDomains(List<LoopDomain> domainList);

  public boolean hasSubDomains();

  public List<LoopDomain> getSubDomains();

  public void setInitialValue(Value initialValue);

  public void setTerminalValue(Value terminalValue);

  public void setStrideValue(Value strideValue);

  public Value getInitialValue();

  public Value getTerminalValue();

  public Value getStrideValue();

  public Value getDomainValue();

  public void setDomainValue(Value domainValue);

  public void setDomainOper(Operator oper);

  public Operator getDomainOper();

  public void setStrideOper(Operator oper);

  public Operator getStrideOper();

  public List getUseBoxes();

  public List<Value> collectInitValues();

  /**
   * Each collector comes in two forms: one returns a list, and one appends to a list the caller
   * passes in.
   */
  public void collectInitValues(List<Value> valueList);

  public List<Local> collectInitLocals();

  public void collectInitLocals(List<Local> localList);

  public List<Value> collectTermValues();

  public void collectTermValues(List<Value> valueList);

  public List<Local> collectTermLocals();

  public void collectTermLocals(List<Local> localList);

  public List<Value> collectStrideValues();

  public void collectStrideValues(List<Value> valueList);

  public List<Local> collectStrideLocals();

  public void collectStrideLocals(List<Local> localList);

  /**
   * It is declared to return LoopDomain, so callers get the clone without a cast.
   */
  public LoopDomain clone();
}
