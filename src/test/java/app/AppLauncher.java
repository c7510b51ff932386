package app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test; its name keeps it out of `mvn test`): starts the stand-in site
 * server and the app (AppDriver) and keeps it running, reading typed commands from stdin until
 * "quit" or the end of stdin. With -Dapp.seconds=N it runs N seconds without reading stdin.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void run() throws Exception {
        // Long.getLong gives 0 when the property is absent or not a number, and 0 means run
        // interactively.
        long seconds = Long.getLong("app.seconds", 0);
        boolean underSurefire = System.getProperty("surefire.test.class.path") != null;
        // Under Surefire without app.seconds the deadline is now plus 0 seconds, so the loop ends
        // at once and stdin is never read.
        boolean interactive = seconds == 0 && !underSurefire;
        try (AppDriver app = AppDriver.launch()) {
            System.out.println("[app] site server on http://127.0.0.1:" + app.server.port());
            app.show();
            BlockingQueue<String> commands = new LinkedBlockingQueue<>();
            if (interactive) {
                // readLine blocks, so stdin is read on its own thread while this thread keeps
                // pumping the app.
                Thread stdin = new Thread(() -> {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                        for (String line; (line = in.readLine()) != null; ) commands.add(line.trim());
                    } catch (Exception ignored) {
                        // stdin closed
                    }
                    // End of stdin or a read error queues "quit", so the loop always gets an end.
                    commands.add("quit");
                }, "stdin-reader");
                // A daemon thread still blocked in readLine does not keep the JVM alive after the
                // loop ends.
                stdin.setDaemon(true);
                stdin.start();
                System.out.println("[app] running; commands: " + AppDriver.HELP);
            }
            // For example, app.seconds=5 sets the deadline 5,000,000,000 ns from now.
            long deadline = interactive ? Long.MAX_VALUE : System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
            while (System.nanoTime() < deadline) {
                app.pump(50);
                // The 20 ms wait keeps an idle loop from spinning.
                String command = commands.poll(20, TimeUnit.MILLISECONDS);
                if (command == null || command.isEmpty()) continue;
                if (command.equals("quit")) break;
                try {
                    app.run(command.split("\\s+"));
                } catch (Exception e) {
                    // A failing command is only printed; the loop goes on.
                    System.out.println("[app] " + command + ": " + e);
                }
            }
        }
        System.out.println("[app] stopped");
    }
}
