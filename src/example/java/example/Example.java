package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric as its host, reads commands from standard input, one a
 * line, and prints each answer (see the README). Robolectric runs through its JUnit runner.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * JUnitCore runs this class so Robolectric's runner sets up the Android environment before
     * run(); the exit status is 1 when that fails.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Example.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("cloud stand-in on " + host.cloud.url() + "; commands from standard input");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                // A failing command prints its error, and the loop goes on with the next line.
                try {
                    System.out.println(host.command(line));
                } catch (Exception error) {
                    System.out.println("failed: " + error);
                }
            }
        }
        // Reached only at the end of input; an exception outside the per-command catch skips it.
        host.cloud.stop();
    }
}
