/*
 * Tests the hjc compiler end to end by starting it and the programs it writes as separate JVM
 * processes. compileSources first compiles the Hello and Fib resources with javac into one shared
 * input folder, which every test gives to hjc as -process-dir and classpath. Each test writes into
 * its own output folder under the class-wide temporary directory. Results are compared either with
 * what the uncompiled program prints or with fixed text, and the last test checks hjc's error
 * messages and its non-zero exit.
 */
package soot.hj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** hjc as the README runs it: the driver and the compiled programs in their own JVMs. */
public class HjcTest {
    /**
     * Shared by all tests: compileSources copies the sources into its root and puts the compiled
     * input in its "in" folder.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    /**
     * The test JVM's own classpath, which holds the compiler and the hj runtime; child JVMs get it
     * so they can run soot.hj.Main and hj.lang.Runtime.
     */
    private static final String CP = System.getProperty("java.class.path");
    /**
     * Folder of javac output from compileSources; hjc reads from it and the original programs run
     * from it.
     */
    private static File in;

    /** The exit code, then the output. */
    static String[] java(String classpath, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", classpath));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout so error messages land in the returned output and only one
        // stream has to be drained.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    static String hjc(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("soot.hj.Main", "-cp", in.getPath()));
        cmd.addAll(Arrays.asList(args));
        String[] r = java(CP, cmd.toArray(new String[0]));
        // On a non-zero exit such as "1" the assertion fails with hjc's whole output as its
        // message.
        assertEquals(r[1], "0", r[0]);
        return r[1];
    }

    /** The text of the method whose signature starts with start. */
    static String method(String jimple, String start) {
        // If start is absent, from is -1 and substring throws; the end is the first closing brace
        // at four-space indent after start, which closes a method body in Jimple text, and is
        // excluded.
        int from = jimple.indexOf(start);
        return jimple.substring(from, jimple.indexOf("\n    }\n", from));
    }

    static String out(String name) throws IOException {
        return new File(dir.getRoot(), name).getPath();
    }

    @BeforeClass
    public static void compileSources() throws IOException {
        in = dir.newFolder("in");
        // -g keeps debug information, and CP on the classpath lets Fib compile against
        // hj.lang.Runtime and Activity.
        List<String> args = new ArrayList<String>(Arrays.asList("-g", "-cp", CP, "-d", in.getPath()));
        for (String name : new String[] {"Hello.java", "Fib.java"}) {
            Path src = dir.getRoot().toPath().resolve(name);
            // The sources are resources under /hjc/ and are copied to disk because the compiler
            // takes file paths.
            try (InputStream s = HjcTest.class.getResourceAsStream("/hjc/" + name)) {
                Files.copy(s, src);
            }
            args.add(src.toString());
        }
        // run returns 0 only when every source compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    @Test(timeout = 300000)
    public void compiledForWorkSharingRunsThroughTheRuntimeAsTheOriginal() throws Exception {
        // Hello with argument HJ prints "Hello HJ 20", since cells are 0, 2, 6 and 12.
        String original = java(in.getPath(), "Hello", "HJ")[1];
        hjc("-process-dir", in.getPath(), "-d", out("wsh"));
        // The compiled output comes after CP on the classpath, and hj.lang.Runtime starts Hello's
        // main with --nproc 3.
        assertEquals(original, java(CP + File.pathSeparator + out("wsh"), "hj.lang.Runtime", "--nproc", "3", "Hello", "HJ")[1]);
    }

    @Test(timeout = 300000)
    public void workSharingShapeCompiledForWorkStealingGivesTheSameResult() throws Exception {
        hjc("-process-dir", in.getPath(), "-d", out("wsh2"));
        String wsh = java(CP + File.pathSeparator + out("wsh2"), "hj.lang.Runtime", "--nproc", "2", "Fib", "20")[1];
        assertEquals("Fib(20) = 6765\n", wsh);
        // With the help-first target and a main class, the compiled Fib takes --nproc itself and
        // runs without hj.lang.Runtime in front.
        hjc("-hj-target", "help-first", "-main-class", "Fib", "-process-dir", in.getPath(), "-d", out("wst"));
        for (String workers : new String[] {"2", "4"})
            assertEquals(wsh, java(CP + File.pathSeparator + out("wst"), "Fib", "--nproc", workers, "20")[1]);
    }

    @Test(timeout = 300000)
    public void ofSeveralProgramsTheMainClassStartsItsOwnMain() throws Exception {
        // Fib$Next is the binary name of the nested Next; its main adds 1 to 20, hence Fib(21) =
        // 10946.
        hjc("-hj-target", "help-first", "-main-class", "Fib$Next", "-process-dir", in.getPath(), "-d", out("next"));
        assertEquals("Fib(21) = 10946\n", java(CP + File.pathSeparator + out("next"), "Fib$Next", "--nproc", "2", "20")[1]);
    }

    @Test(timeout = 300000)
    public void withChecksEveryAccessOutsideInitialisersIsCheckedAndTheProgramRuns() throws Exception {
        // -f J writes Jimple text for class Hello, which is read back to look for the inserted
        // checks.
        hjc("-hj-checks", "-process-dir", in.getPath(), "-d", out("ovdj"), "-f", "J", "Hello");
        String jimple = new String(Files.readAllBytes(new File(out("ovdj"), "Hello.jimple").toPath()));
        String main = method(jimple, "void main(");
        String clinit = method(jimple, "void <clinit>()");
        assertTrue(main.contains("checkWrite(hj.runtime.wsh.ActivityRunner,java.lang.Object,int)"));
        assertTrue(main.contains("checkRead(hj.runtime.wsh.ActivityRunner,java.lang.Object)"));
        // The static initialiser that fills squares must hold no check call.
        assertFalse(clinit, clinit.contains("check"));
        // A second run writes class files, whose output must equal the original's for the argument
        // x.
        hjc("-hj-checks", "-process-dir", in.getPath(), "-d", out("ovd"));
        assertEquals(java(in.getPath(), "Hello", "x")[1],
                java(CP + File.pathSeparator + out("ovd"), "hj.lang.Runtime", "Hello", "x")[1]);
    }

    @Test(timeout = 300000)
    public void hjSourcesAndMissingClassesEndInAClearError() throws Exception {
        File src = dir.newFolder("hjsrc");
        Files.writeString(src.toPath().resolve("Greet.hj"), "public class Greet { }\n");
        // A .hj file cannot be compiled: both the per-file line and the front-end summary must
        // appear, with a non-zero exit.
        String[] r = java(CP, "soot.hj.Main", "-cp", src.getPath(), "-d", out("none"), "Greet.hj");
        assertNotEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].contains("Greet.hj: cannot be parsed: no HJ front end") && r[1].contains("hjc: Polyglot Front-End error"));
        r = java(CP, "soot.hj.Main", "-cp", src.getPath(), "-d", out("none"), "Missing");
        assertNotEquals("0", r[0]);
        assertTrue(r[1], r[1].contains("hjc: couldn't find class: Missing"));
    }
}
