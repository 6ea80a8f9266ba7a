/*
 * Runs the Polyglot front end over HJ source files. initExtInfo builds the HJ ExtensionInfo with a
 * source path made of the shim directories and the source file's own directory, and a class path
 * taken from Soot. It restricts sources to the .hj extension and installs those options as the
 * global Polyglot options. compile then compiles one file with a given Polyglot compiler, aborts
 * with a CompilationDeathException on failure, and returns the AST of the resulting job. The
 * compiler's source extension must be the HJ ExtensionInfo, since compile and the job lookup cast
 * to it.
 */
package soot.HjToJimple;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import polyglot.ast.Node;
import polyglot.frontend.ExtensionInfo;
import polyglot.frontend.FileSource;
import polyglot.frontend.Job;
import polyglot.main.Options;

import soot.CompilationDeathException;
import soot.G;
import soot.Scene;

public class HjToJimple {
	public ExtensionInfo initExtInfo(String filename, List<String> shimDirs)
	{
		polyglot.frontend.ExtensionInfo extInfo = new soot.HjToJimple.jj.ExtensionInfo();
		polyglot.main.Options options = extInfo.getOptions();
        options.assertions = true;
        // Shim directories go into the source path list before the source file's directory.
        options.source_path = new LinkedList();
        Iterator<String> shimIt = shimDirs.iterator();
        while (shimIt.hasNext()) {
            Object path = shimIt.next();
            options.source_path.add(new File(path.toString()));
        }
        options.classpath = Scene.v().getSootClassPath();
        options.source_path.add(new File(filename).getParentFile());
		options.source_ext = new String[] {"hj"};
		options.serialize_type_info = false;
        // Polyglot code reads the static Options.global, so each call replaces the options every
        // later compilation sees.
        Options.global = options;
		return extInfo;
	}
	
	public Node compile (polyglot.frontend.Compiler compiler, String className, String filename, polyglot.frontend.ExtensionInfo extInfo){
		List<String> filenames = new ArrayList<String>(1);
		filenames.add(filename);
		// compileFiles returns false when the front end reported errors, which turns into the
		// exception below.
		boolean result = compiler.compileFiles(filenames);

		if (!result)
			throw new CompilationDeathException(CompilationDeathException.COMPILATION_ABORTED, "Polyglot Front-End error");
		// get the job created by the compiler
		soot.HjToJimple.jj.ExtensionInfo jjInfo = (soot.HjToJimple.jj.ExtensionInfo) compiler.sourceExtension();

		Iterator jobs = jjInfo.getScheduler().commandLineJobs().iterator();
		// Only one file was passed in, so only the first command-line job is used.
		Job j = (Job) jobs.next();
		// A null job falls back to the scheduler's completed jobs, found through the source that
		// holds className.
		if (j == null)
			j = loadASTFromCompletedJobs(compiler, className);
		// The AST is printed only in HJ verbose mode.
		if (Util.hjVerbose()) {
			G.v().out.println("Jobs: " + j.ast());
		}
		return j.ast();
	}

	private Job loadASTFromCompletedJobs(polyglot.frontend.Compiler compiler, String className)
	{
		// nested classes are looked up through their outermost class
		int dollar = className.indexOf("$");
		// For Outer$Inner$Deep, indexOf finds the first dollar, so className becomes Outer.
		if (dollar != -1 )
			className = className.substring(0,dollar);
		FileSource source = compiler.sourceExtension().sourceLoader().classSource(className);
		Job j = ((soot.HjToJimple.jj.ExtensionInfo) compiler.sourceExtension()).getCompletedJob(source);
		// The assertion is checked only when the JVM runs with assertions enabled.
		assert (j != null);
		return j;
	}	
}
