package soot;

import java.io.File;

import soot.HjToJimple.InitialResolver;
import soot.javaToJimple.IInitialResolver.Dependencies;

/**
 * The source of a class in an HJ file: resolving it runs the HJ front end on the file, unless the
 * class is part of an AST formed before.
 */
public class HjClassSource extends ClassSource {
  private final File file;

  /** A class of the AST the resolver already holds. */
  public HjClassSource(String className) {
    this(className, null);
  }

  public HjClassSource(String className, File file) {
    super(className);
    this.file = file;
  }

  public Dependencies resolve(SootClass sc) {
    // Without a file, the class must come from the AST the resolver currently holds.
    if (file != null) {
      InitialResolver.v().formAst(file.getPath(), SourceLocator.v().sourcePath(), className);
    }
    // Uses the resolver's current AST, which formAst has just replaced when a file was given.
    return InitialResolver.v().resolveFromJavaFile(sc);
  }
}
