package soot.HjToJimple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import polyglot.ast.Field;
import polyglot.ast.Node;
import polyglot.frontend.Compiler;
import polyglot.frontend.ExtensionInfo;
import polyglot.util.IdentityKey;
import soot.SootClass;
import soot.SootMethod;
import soot.javaToJimple.IInitialResolver.Dependencies;

/**
 * Forms the AST of HJ files through the front end and hands it to Soot's Java resolver, which makes
 * the classes and their members; keeps the synthetic accessors made for private members.
 */
public class InitialResolver {
  /**
   * Keyed by the class name that formAst was called with.
   */
  private final Map<String, Node> sootNameToAST = new HashMap<String, Node>();
  /**
   * The AST that resolveFromJavaFile hands to Soot.
   */
  private Node ast;
  /**
   * Keyed by field instance identity, so two equal field instances stay separate entries.
   */
  private final HashMap<IdentityKey, SootMethod> privateFieldGetAccessMap = new HashMap<IdentityKey, SootMethod>();
  private final HashMap<IdentityKey, SootMethod> privateFieldSetAccessMap = new HashMap<IdentityKey, SootMethod>();
  private final Map<SootMethod, SootMethod> privateMethodGetAccessMap = new HashMap<SootMethod, SootMethod>();
  private int privateAccessCounter = 0;

  public static InitialResolver v() {
    // All maps and the counter live per Soot context and are lost when G is reset.
    return HjSingletons.get(InitialResolver.class, InitialResolver::new);
  }

  /** Whether the class belongs to an AST formed before. */
  public boolean hasASTForSootName(String className) {
    return sootNameToAST.containsKey(className);
  }

  /** Makes the AST that holds the class the current one. */
  public void setASTForSootName(String className) {
    // An unknown name makes the current AST null.
    ast = sootNameToAST.get(className);
  }

  /**
   * Runs the front end on one file; fails with the front end's error. The shim directories are
   * searched for sources before the file's own directory.
   */
  public void formAst(String fullPath, List<String> shimDirs, String className) {
    HjToJimple hjToJimple = new HjToJimple();
    ExtensionInfo extInfo = hjToJimple.initExtInfo(fullPath, shimDirs);
    ast = hjToJimple.compile(new Compiler(extInfo), className, fullPath, extInfo);
    // formAst both records the AST and makes it the current one.
    sootNameToAST.put(className, ast);
  }

  /** Makes the class from the current AST through Soot's Java resolver. */
  public Dependencies resolveFromJavaFile(SootClass sc) {
    soot.javaToJimple.InitialResolver javaResolver = soot.javaToJimple.InitialResolver.v();
    // Soot's resolver gets whichever AST is current, so formAst or setASTForSootName must come
    // first.
    javaResolver.setAst(ast);
    javaResolver.resolveAST();
    return javaResolver.resolveFromJavaFile(sc);
  }

  public HashMap<IdentityKey, SootMethod> getPrivateFieldGetAccessMap() {
    return privateFieldGetAccessMap;
  }

  public void addToPrivateFieldGetAccessMap(Field field, SootMethod accessor) {
    privateFieldGetAccessMap.put(new IdentityKey(field.fieldInstance()), accessor);
  }

  public HashMap<IdentityKey, SootMethod> getPrivateFieldSetAccessMap() {
    return privateFieldSetAccessMap;
  }

  public void addToPrivateFieldSetAccessMap(Field field, SootMethod accessor) {
    privateFieldSetAccessMap.put(new IdentityKey(field.fieldInstance()), accessor);
  }

  /** The accessor made for the method, or null. */
  public SootMethod getPrivateMethodGetAccessMap(SootMethod target) {
    // Looked up by SootMethod equality.
    return privateMethodGetAccessMap.get(target);
  }

  public void addToPrivateMethodGetAccessMap(SootMethod target, SootMethod accessor) {
    privateMethodGetAccessMap.put(target, accessor);
  }

  /** 0, 1, 2, ... on successive calls. */
  public int getNextPrivateAccessCounter() {
    // Post-increment, so the first call returns 0.
    return privateAccessCounter++;
  }
}
