package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.await;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.find;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.standIn;

import com.sun.jna.platform.unix.X11;

import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.programmerfx.util.Reference;

/**
 * The start as users start the program: java -jar ProgrammerFX.jar in its working
 * directory, with the jar the build's package phase made there. With preferences of its own the
 * window has the plain title in the default language. The start scans, so the test runs only inside
 * the stand-in's namespace.
 */
class LauncherTest {

    @Test
    void jarStartsTheMainWindow(@TempDir Path prefs) throws Exception {
        standIn("10.211.0.3");
        String title = ResourceBundle.getBundle(Reference.APP_BUNDLE_BASENAME, new Locale(Locale.getDefault().toString().substring(0, 2))).getString("MainTitle");
        Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.util.prefs.userRoot=" + prefs, "-jar", "ProgrammerFX.jar").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        X11.Display d = X11.INSTANCE.XOpenDisplay(null);
        try {
            await(60, () -> {
                assertTrue(program.isAlive());
                return find(d, X11.INSTANCE.XDefaultRootWindow(d), title);
            });
        } finally {
            X11.INSTANCE.XCloseDisplay(d);
            program.destroy();
            program.waitFor();
        }
    }
}
