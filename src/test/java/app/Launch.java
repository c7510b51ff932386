package app;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Command-line entry point of the start command: runs AppLauncher under Robolectric. */
public final class Launch {
    public static void main(String[] args) {
        // JUnitCore runs the class, so the Robolectric runner sets up the environment first.
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 1 if any failure was recorded, otherwise 0; exiting also stops any
        // threads still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
