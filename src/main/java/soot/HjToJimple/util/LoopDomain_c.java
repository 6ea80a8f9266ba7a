/*
 * Describes a loop's iteration domain as a tree. A leaf holds either a single domain value or an
 * initial, terminal and stride triple, each wrapped in an HjValueBox so it can be replaced in
 * place. A composite holds child LoopDomains in subDomains. Every collect method, getUseBoxes and
 * toString first checks subDomains, recursing into the children through the list-accepting
 * overloads, and only leaves add values. At a leaf the domain value wins over the triple. clone
 * rebuilds the whole tree.
 */
package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import polyglot.ast.Binary;
import polyglot.ast.Binary.Operator;

import soot.Local;
import soot.Value;
import soot.ValueBox;

public class LoopDomain_c implements LoopDomain {
  
  private ValueBox initialValueBox;

  private ValueBox terminalValueBox;

  private ValueBox strideValueBox;

  /**
   * When set, this box takes precedence over the initial, terminal and stride boxes in every
   * collect method, in getUseBoxes and in toString.
   */
  private ValueBox domainValueBox;
  
  /**
   * Defaults to Binary.ADD in all constructors except the five-argument one, which stores whatever
   * it is given, including null.
   */
  private Operator domainOper;
  
  private Operator strideOper;
  
  /**
   * Null marks a leaf. Any non-null list, even an empty one, makes this a composite, and then the
   * collect and use-box methods ignore this object's own boxes; clone still copies them. An empty
   * composite yields empty lists.
   */
  private List<LoopDomain> subDomains;

 
  public LoopDomain_c() {
    domainOper = Binary.ADD;
    strideOper = Binary.ADD;
  }

  public LoopDomain_c(Value domainValue) {
    domainValueBox = new HjValueBox(domainValue);
    domainOper = Binary.ADD;
    strideOper = Binary.ADD;
  }

  /**
   * A null argument leaves its box null, so the matching getter returns null and collect methods
   * skip that part.
   */
  public LoopDomain_c(Value initialValue, Value terminalValue, Value strideValue) {
    if (initialValue != null) {
      initialValueBox = new HjValueBox(initialValue);
    }
    if (terminalValue != null) {
      terminalValueBox = new HjValueBox(terminalValue);
    }
    if (strideValue != null) {
      strideValueBox = new HjValueBox(strideValue);
    }
    domainOper = Binary.ADD;
    strideOper = Binary.ADD;
  }
  
  
  /**
   * Note the parameter order: the stride operator comes before the domain operator, and clone
   * passes them in that order.
   */
  public LoopDomain_c(Value initialValue, Value terminalValue, 
      Value strideValue, Operator strideOper, Operator domainOper) {
    if (initialValue != null) {
      initialValueBox = new HjValueBox(initialValue);
    }
    if (terminalValue != null) {
      terminalValueBox = new HjValueBox(terminalValue);
    }
    if (strideValue != null) {
      strideValueBox = new HjValueBox(strideValue);
    }
    this.domainOper = domainOper;
    this.strideOper = strideOper;
  }

  /**
   * Creates the list lazily, so the first call turns a leaf into a composite.
   */
  public void addDomain(LoopDomain domain) {
    if (subDomains == null) {
      subDomains = new ArrayList<LoopDomain>();
    }
    subDomains.add(domain);
  }
  
  /**
   * Stores the given list reference itself. Passing null turns this back into a leaf.
   */
  public void setSubDomains(List<LoopDomain> domainList) {
    subDomains = domainList;
  }
  
  public boolean hasSubDomains() {
    return (subDomains != null);
  }
  
  public List<LoopDomain> getSubDomains() {
    return subDomains;
  }
  
  /**
   * Null is ignored, so a part cannot be cleared through this setter. An existing box is updated
   * with setValue rather than replaced, so code already holding the box sees the new value.
   * setTerminalValue, setStrideValue and setDomainValue follow the same rule.
   */
  public void setInitialValue(Value initialValue) {
    if (initialValue != null) {
      if (initialValueBox != null) {
        initialValueBox.setValue(initialValue);
      } else {
        initialValueBox = new HjValueBox(initialValue);
      }
    }
  }

  public void setTerminalValue(Value terminalValue) {
    if (terminalValue != null) {
      if (terminalValueBox != null) {
        terminalValueBox.setValue(terminalValue);
      } else {
        terminalValueBox = new HjValueBox(terminalValue);
      }
    }
  }

  public void setStrideValue(Value strideValue) {
    if (strideValue != null) {
      if (strideValueBox != null) {
        strideValueBox.setValue(strideValue);
      } else {
        strideValueBox = new HjValueBox(strideValue);
      }
    }
  }
  
  /**
   * Returns null when the part was never set. All four getters behave this way.
   */
  public Value getInitialValue() {
    if (initialValueBox != null) {
      return initialValueBox.getValue();
    } else {
      return null;
    }
  }

  public Value getTerminalValue() {
    if (terminalValueBox != null) {
      return terminalValueBox.getValue();
    } else {
      return null;
    }
  }

  public Value getStrideValue() {
    if (strideValueBox != null) {
      return strideValueBox.getValue();
    } else {
      return null;
    }
  }

  public Value getDomainValue() {
    if (domainValueBox != null) {
      return domainValueBox.getValue();
    } else {
      return null;
    }
  }

  public void setDomainValue(Value domainValue) {
    if (domainValue != null) {
      if (domainValueBox != null) {
        domainValueBox.setValue(domainValue);
      } else {
        domainValueBox = new HjValueBox(domainValue);
      }
    }
  }

  public void setDomainOper(Operator oper) {
    domainOper = oper;
  }
  
  public Operator getDomainOper() {
    return domainOper;
  }

  public void setStrideOper(Operator oper) {
    strideOper = oper;
  }
  
  public Operator getStrideOper() {
    return strideOper;
  }
  
  /**
   * A leaf returns its own boxes: the domain box alone if present, otherwise whichever of the
   * three triple boxes exist, whatever their value types. A composite delegates to collectLocals,
   * which returns freshly created boxes around the leaves' values.
   */
  public List getUseBoxes() {
    ArrayList localList = new ArrayList();
    if (subDomains != null) {
      collectLocals(subDomains.iterator(), localList);
    } else {
      if (domainValueBox != null) {
        localList.add(domainValueBox);
      } else {
        if (initialValueBox != null) {
          localList.add(initialValueBox);
        }
        if (terminalValueBox != null) {
          localList.add(terminalValueBox);
        }
        if (strideValueBox != null) {
          localList.add(strideValueBox);
        }
      }
    }
    return localList;
  }

  /**
   * Depth-first, in list order, so the boxes follow the left-to-right order of the leaves.
   */
  protected void collectLocals(Iterator<LoopDomain> domainIter, List localList) {
    while (domainIter.hasNext()) {
      LoopDomain domain = domainIter.next();
      if (domain.hasSubDomains()) {
        collectLocals(domain.getSubDomains().iterator(), localList);
      } else { // leaf
        // A leaf's domain value is added whatever its type, while the triple parts below are added
        // only when they are Locals. For example, a leaf with initial constant 0, terminal local n
        // and stride constant 1 contributes one box, for n.
        if (domain.getDomainValue() != null) {
          localList.add(new HjValueBox(domain.getDomainValue()));
        } else {
          if (domain.getInitialValue() != null && domain.getInitialValue() instanceof Local) {
            localList.add(new HjValueBox(domain.getInitialValue()));
          }
          if (domain.getTerminalValue() != null && domain.getTerminalValue() instanceof Local) {
            localList.add(new HjValueBox(domain.getTerminalValue()));
          }
          if (domain.getStrideValue() != null && domain.getStrideValue() instanceof Local) {
            localList.add(new HjValueBox(domain.getStrideValue()));
          }
        }
      }
    }
  }
  
  /**
   * Gives one entry per leaf that has a domain value or an initial value. For example, children
   * [d] and [i, t, s] give [d, i]. A leaf with neither adds nothing.
   */
  public List<Value> collectInitValues() {
    ArrayList<Value> valueList = new ArrayList<Value>();
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain domain = domainIter.next();
        domain.collectInitValues(valueList);
      }
    } else {
      if (domainValueBox != null) {
        valueList.add(domainValueBox.getValue());
      } else if (initialValueBox != null) {
        valueList.add(initialValueBox.getValue());
      }
    }
    return valueList;
  }

  /**
   * Appends into the caller's list, which lets nested composites build one flat list across
   * levels.
   */
  public void collectInitValues(List<Value> valueList) {
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain domain = domainIter.next();
        domain.collectInitValues(valueList);
      }
    } else {
      if (domainValueBox != null) {
        valueList.add(domainValueBox.getValue());
      } else if (initialValueBox != null) {
        valueList.add(initialValueBox.getValue());
      }
    }
  }

  /**
   * If a leaf's domain value is not a Local, that leaf contributes nothing; it does not fall back
   * to the initial value, because the else-if is skipped.
   */
  public List<Local> collectInitLocals() {
    ArrayList<Local> localList = new ArrayList<Local>();
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain domain = domainIter.next();
        domain.collectInitLocals(localList);
      }
    } else {
      if (domainValueBox != null) {
        if (domainValueBox.getValue() instanceof Local) {
          localList.add((Local) domainValueBox.getValue());
        }
      } else if (initialValueBox != null && initialValueBox.getValue() instanceof Local) {
        localList.add((Local) initialValueBox.getValue());
      }
    }
    return localList;
  }

  public void collectInitLocals(List<Local> localList) {
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain domain = domainIter.next();
        domain.collectInitLocals(localList);
      }
    } else {
      if (domainValueBox != null) {
        if (domainValueBox.getValue() instanceof Local) {
          localList.add((Local) domainValueBox.getValue());
        }
      } else if (initialValueBox != null && initialValueBox.getValue() instanceof Local) {
        localList.add((Local) initialValueBox.getValue());
      }
    }
  }
  
  /**
   * Mirrors collectInitValues but takes the terminal part, so children [d] and [i, t, s] give [d,
   * t].
   */
  public List<Value> collectTermValues() {
    ArrayList<Value> valueList = new ArrayList<Value>();
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain domain = domainIter.next();
        domain.collectTermValues(valueList);
      }
    } else {
      if (domainValueBox != null) {
        valueList.add(domainValueBox.getValue());
      } else if (terminalValueBox != null) {
        valueList.add(terminalValueBox.getValue());
      }
    }
    return valueList;
  }

  public void collectTermValues(List<Value> valueList) {
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain domain = domainIter.next();
        domain.collectTermValues(valueList);
      }
    } else {
      if (domainValueBox != null) {
        valueList.add(domainValueBox.getValue());
      } else if (terminalValueBox != null) {
        valueList.add(terminalValueBox.getValue());
      }
    }
  }

  public List<Local> collectTermLocals() {
    ArrayList<Local> localList = new ArrayList<Local>();
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain domain = domainIter.next();
        domain.collectTermLocals(localList);
      }
    } else {
      if (domainValueBox != null) {
        if (domainValueBox.getValue() instanceof Local) {
          localList.add((Local) domainValueBox.getValue());
        }
      } else if (terminalValueBox != null && terminalValueBox.getValue() instanceof Local) {
        localList.add((Local) terminalValueBox.getValue());
      }
    }
    return localList;
  }

  public void collectTermLocals(List<Local> localList) {
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain domain = domainIter.next();
        domain.collectTermLocals(localList);
      }
    } else {
      if (domainValueBox != null) {
        if (domainValueBox.getValue() instanceof Local) {
          localList.add((Local) domainValueBox.getValue());
        }
      } else if (terminalValueBox != null && terminalValueBox.getValue() instanceof Local) {
        localList.add((Local) terminalValueBox.getValue());
      }
    }
  }
  
  /**
   * A leaf with a domain value adds that same value here as well, so the init, term and stride
   * lists each get one entry for such a leaf.
   */
  public List<Value> collectStrideValues() {
    ArrayList<Value> valueList = new ArrayList<Value>();
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain domain = domainIter.next();
        domain.collectStrideValues(valueList);
      }
    } else {
      if (domainValueBox != null) {
        valueList.add(domainValueBox.getValue());
      } else if (strideValueBox != null) {
        valueList.add(strideValueBox.getValue());
      }
    }
    return valueList;
  }

  public void collectStrideValues(List<Value> valueList) {
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain domain = domainIter.next();
        domain.collectStrideValues(valueList);
      }
    } else {
      if (domainValueBox != null) {
        valueList.add(domainValueBox.getValue());
      } else if (strideValueBox != null) {
        valueList.add(strideValueBox.getValue());
      }
    }
  }

  public List<Local> collectStrideLocals() {
    ArrayList<Local> localList = new ArrayList<Local>();
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain domain = domainIter.next();
        domain.collectStrideLocals(localList);
      }
    } else {
      if (domainValueBox != null) {
        if (domainValueBox.getValue() instanceof Local) {
          localList.add((Local) domainValueBox.getValue());
        }
      } else if (strideValueBox != null && strideValueBox.getValue() instanceof Local) {
        localList.add((Local) strideValueBox.getValue());
      }
    }
    return localList;
  }

  public void collectStrideLocals(List<Local> localList) {
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain domain = domainIter.next();
        domain.collectStrideLocals(localList);
      }
    } else {
      if (domainValueBox != null) {
        if (domainValueBox.getValue() instanceof Local) {
          localList.add((Local) domainValueBox.getValue());
        }
      } else if (strideValueBox != null && strideValueBox.getValue() instanceof Local) {
        localList.add((Local) strideValueBox.getValue());
      }
    }
  }
  
  /**
   * New boxes are built through the five-argument constructor, with the operators kept. The domain
   * value is set separately because no constructor takes it together with the triple. Each
   * sub-domain is cloned recursively, so no child object is shared with the original.
   */
  public LoopDomain clone() {
    LoopDomain cloneDomain = new LoopDomain_c(getInitialValue(), getTerminalValue(),
        getStrideValue(), strideOper, domainOper);
    
    cloneDomain.setDomainValue(getDomainValue());
    
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      while (domainIter.hasNext()) {
        LoopDomain subDomain = domainIter.next();
        cloneDomain.addDomain(subDomain.clone());
      }
    }
    return cloneDomain;
  }
  
  /**
   * Composites print their children comma-separated inside brackets, for example "[[d],[0,  n,
   * 1]]", where the triple's first separator has two spaces.
   */
  public String toString() {
    String str = "[";
    if (subDomains != null) {
      Iterator<LoopDomain> domainIter = subDomains.iterator();
      if (domainIter.hasNext()) {
        str += domainIter.next();
      }
      while (domainIter.hasNext()) {
        str += "," + domainIter.next();
      }
    } else { 
      if (domainValueBox != null) {
        str += domainValueBox.getValue();
      } else {
        // This branch reads all three triple boxes, so a leaf without a domain value must have
        // initial, terminal and stride all set to be printed.
        str += initialValueBox.getValue() + ",  " + terminalValueBox.getValue() + ", " +
              strideValueBox.getValue();
      }
    }
    str += "]";
    return str;
  }
}
