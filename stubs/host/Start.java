/*
 * The start: boots Robolectric as the Android host, with the ad-server stand-in up and the JVM's
 * HTTP proxy pointed at it, then runs StartSession, which starts the launcher (or the activity
 * named as the first argument) and takes input lines from standard input.
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("start.activity", args.length > 0 ? args[0] : "");
        AdServer server = new AdServer(new File("stubs/ads"));
        server.point();
        Result result = JUnitCore.runClasses(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
