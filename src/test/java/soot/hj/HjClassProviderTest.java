/*
 * Checks how the HJ class provider finds .hj sources on Soot's class path, including the file it
 * uses for an inner class. G.reset and a fresh temporary folder give each test its own Soot state
 * and class path, with two .hj files under package p.
 */
package soot.hj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import soot.ClassSource;
import soot.CompilationDeathException;
import soot.G;
import soot.Scene;
import soot.SourceLocator;
import soot.options.Options;

public class HjClassProviderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void sootOnFolder() throws Exception {
        // Soot keeps global singletons, so they are reset before the class path and providers are
        // set for this test.
        G.reset();
        Options.v().set_soot_classpath(dir.getRoot().getPath());
        SourceLocator.v().setClassProviders(Collections.singletonList(new HjClassProvider()));
        new File(dir.getRoot(), "p").mkdirs();
        Files.writeString(dir.getRoot().toPath().resolve("p/Hello.hj"), "public class Hello { }\n");
        Files.writeString(dir.getRoot().toPath().resolve("p/Solo$Inner.hj"), "class Solo$Inner { }\n");
    }

    @Test
    public void hjSourceOnClassPathEndsInTheFrontEndsError() {
        ClassSource source = SourceLocator.v().getClassSource("p.Hello");
        assertNotNull(source);
        try {
            // Finding the source succeeds, but resolving it goes through the front end. That fails
            // with a CompilationDeathException carrying the message checked below.
            source.resolve(Scene.v().makeSootClass("p.Hello"));
            fail("the stand-in front end compiled an HJ file");
        } catch (CompilationDeathException e) {
            assertEquals("Polyglot Front-End error", e.getMessage());
        }
    }

    @Test
    public void innerClassesAreLookedUpInTheOuterFileThenUnderTheirFullName() {
        SourceLocator locator = SourceLocator.v();
        // There is no Hello$Inner file, so the lookup falls back to the outer class's p/Hello.hj.
        assertNotNull(locator.getClassSource("p.Hello$Inner"));
        // Solo.hj does not exist, so Solo$Inner is found under its full name.
        assertNotNull(locator.getClassSource("p.Solo$Inner"));
        // With neither the outer file nor a full-name file present, the lookup gives null.
        assertNull(locator.getClassSource("p.Missing$Inner"));
        assertNull(locator.getClassSource("p.Missing"));
    }
}
