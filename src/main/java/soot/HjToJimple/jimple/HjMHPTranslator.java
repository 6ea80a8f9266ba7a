/*
 * Soot body transformer, handed out as a lazily built singleton, whose transform step looks up the
 * region tree node of each body's method.
 */
package soot.HjToJimple.jimple;

import soot.HjToJimple.HjSingletons;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import soot.Body;
import soot.BodyTransformer;
import soot.G;
import soot.HjToJimple.Util;
import soot.HjToJimple.util.RSTNode;
import soot.Singletons;

public class HjMHPTranslator extends BodyTransformer
{

  public HjMHPTranslator(Singletons.Global g)
  {
  }

  public static HjMHPTranslator v()
  {
    // HjSingletons.get creates the instance through this supplier, passing a null Global, which
    // the constructor ignores.
    return HjSingletons.get(HjMHPTranslator.class, () -> new HjMHPTranslator(null));
  }

  protected void internalTransform(Body b, String phaseName, Map options)
  {
    b.getMethod();
    hjMHPTransform(b, phaseName, options);
  }

  @SuppressWarnings({ "rawtypes" })
private void hjMHPTransform(Body b, String phaseName, Map options)
  {
	  Util.getRSTNode(b.getMethod());

	  new HashMap<>();
  }

  /**
   * Walks the tree depth-first, printing each node before its children and a closing bracket after
   * them, so nesting shows as bracket depth.
   */
  @SuppressWarnings({ "rawtypes" })
private void dumpRST(RSTNode node)
  {

    if (Util.hjVerbose())
    {
      G.v().out.println(node + " --[");
    }

    Iterator i = node.getSubNodes().iterator();
    while (i.hasNext())
    {
      RSTNode elm = (RSTNode) i.next();
      dumpRST(elm);
    }

    if (Util.hjVerbose())
      G.v().out.println("], ");
  }
}
