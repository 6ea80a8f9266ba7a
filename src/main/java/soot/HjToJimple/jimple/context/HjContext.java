/*
 * Keeps one global, static context name that nested code can switch and later restore.
 */
package soot.HjToJimple.jimple.context;

import java.util.Stack;

public class HjContext {
  public enum Name {
    NO_CONTEXT, ASYNC, ASYNC_WITH_RETURN
  }
  
  private static Stack<Name> st = new Stack<Name>();
  private static Name current = Name.NO_CONTEXT;
  
  /**
   * Saves the current name on the stack before switching, so the matching popContext can restore
   * it.
   */
  public static void pushContext(Name context) {
    st.push(current);
    current = context;
  }
  
  public static void popContext() {
    // Must follow a pushContext; with an empty stack, Stack.pop throws EmptyStackException and the
    // current name is left unchanged.
    current = st.pop();
  }
  
  public static Name current() {
    return current;
  }

}
