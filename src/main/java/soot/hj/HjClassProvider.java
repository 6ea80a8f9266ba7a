/*
 * Resolves a class name to a source for .hj programs. It first checks whether the InitialResolver
 * already holds an AST for the name. Failing that, it turns the name into a .hj path and looks it
 * up on the classpath. A file found on disk yields an HjClassSource. A hit inside an archive
 * throws JarException, and no hit returns null.
 */
package soot.hj;

import soot.ClassProvider;
import soot.ClassSource;
import soot.HjClassSource;
import soot.HjToJimple.InitialResolver;
import soot.IFoundFile;
import soot.JavaClassProvider;
import soot.SourceLocator;

/** Finds .hj source files. */
public class HjClassProvider implements ClassProvider {
  public final static String HJ_EXTENSION = ".hj";

  public static String toHjFileName(String hjClassName) {
    // Example: "a.b.C" becomes "a/b/C.hj".
    return hjClassName.replace('.', '/') + HJ_EXTENSION;

  }

  public static String removeHjExtension(String classnameOrFilename) {
    // Strips a single trailing ".hj"; "Foo.hj" gives "Foo", and other strings come back unchanged.
    if(classnameOrFilename.endsWith(HJ_EXTENSION)) {
      return classnameOrFilename.substring(0, classnameOrFilename.length() - HJ_EXTENSION.length());
    }
    return classnameOrFilename;
  }


  public ClassSource find(String className) {
    if (InitialResolver.v().hasASTForSootName(className)) {
      InitialResolver.v().setASTForSootName(className);
      return new HjClassSource(className);
    }
     

    String fileName;
    IFoundFile file;

    boolean checkAgain = className.indexOf('$') >= 0;
    String hjClassName = SourceLocator.v().getSourceForClass(className);
    fileName = toHjFileName(hjClassName);
    file = SourceLocator.v().lookupInClassPath(fileName);

    // Fallback for names containing '$': the raw class name itself is tried as a path.
    if((file == null) && checkAgain) {
      fileName = toHjFileName(className);
      file = SourceLocator.v().lookupInClassPath(fileName);
    }
    if(file == null) {
      return null;
    } else {
      if(file.isZipFile()) {
	throw new JavaClassProvider.JarException(className);
      }
      return new HjClassSource(className, file.getFile());
    }
  }

}
