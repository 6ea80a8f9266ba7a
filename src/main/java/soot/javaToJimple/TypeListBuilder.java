/*
 * Gathers the class types seen in a Polyglot AST while the visitor leaves each node. It records
 * the type of typed nodes, using the declaration for anonymous classes, and the type of each class
 * declaration. The set drops duplicates and is read through getList after the visit.
 */
package soot.javaToJimple;

import java.util.HashSet;

import polyglot.ast.ClassDecl;
import polyglot.ast.Node;
import polyglot.ast.Typed;
import polyglot.types.ClassType;
import polyglot.types.Type;
import polyglot.visit.NodeVisitor;

public class TypeListBuilder extends NodeVisitor{
  private final HashSet<Type> list = new HashSet<>();
  public HashSet<Type> getList(){
      return this.list;
  }

  public Node leave(Node old, Node n, NodeVisitor v) {
      if (n instanceof Typed) {
          if (((Typed)n).type() instanceof ClassType){
              ClassType ct = (ClassType) ((Typed)n).type();
              if (ct.isAnonymous()){
                  //make sure to get the right class decl
                  ct = ct.declaration();
              }
              list.add(ct);
          }
      }
      if (n instanceof ClassDecl){
          ClassDecl cd = (ClassDecl)n;
          list.add(cd.type());
      }
      return n;
  }
}
