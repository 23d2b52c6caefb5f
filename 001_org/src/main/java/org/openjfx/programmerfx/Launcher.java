package org.openjfx.programmerfx;

/**
 * Main class of ProgrammerFX.jar. A jar whose main class extends Application stops with "JavaFX
 * runtime components are missing" when JavaFX lies on the class path, so the jar starts here.
 */
public class Launcher {

    public static void main(String[] args) {
        MainWindow.main(args);
    }
}
