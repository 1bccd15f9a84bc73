/*
 * Runs the app from the command line. main passes its arguments to a JUnit run of Session through
 * the steps property. Session builds an AppDriver, prints its screen, then applies each step and
 * prints the screen after it. A failing step fails the test; its trace is printed and the exit
 * status becomes 1.
 */
package com.jalbeza.bible;

import com.jalbeza.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches MainNewActivity under Robolectric, with the stand-in audio host on
 * 127.0.0.1, prints what the screen shows, then does each step given (separated by ";") and
 * prints the screen again:
 * menu ITEM_ID | tap TEXT | type TEXT | seek VALUE | back | drawer | wait MS | await (a download)
 * | js ACTION [ARG...] (the page's verse actions) | spoken (the speech engine ends its utterance)
 * | notification (its action) | restart (a new start of the app).
 */
public class Start {

    public static void main(String[] args) {
        // Set before JUnit starts, so the Robolectric runner reads it when it loads.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0) {
            // JUnit creates Session and passes it no arguments, so the steps travel in a system
            // property.
            System.setProperty("steps", String.join(" ", args));
        }
        boolean ok = true;
        for (Failure failure : JUnitCore.runClasses(Session.class).getFailures()) {
            System.err.println(failure.getTrace());
            ok = false;
        }
        System.exit(ok ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            String host = AudioHost.start(0);
            AppDriver app = new AppDriver(host);
            System.out.print(app.screen());
            // Example: tap Audio; tap Play; wait 2000 becomes three steps; a trailing semicolon
            // leaves an empty step, which is skipped.
            for (String step : System.getProperty("steps", "").split(";")) {
                // Only the first space splits, so tap Repeat chapter keeps Repeat chapter as one
                // argument.
                String[] words = step.trim().split(" ", 2);
                String arg = words.length > 1 ? words[1].trim() : "";
                if (words[0].isEmpty()) {
                    continue;
                }
                System.out.println("\n> " + step.trim());
                switch (words[0]) {
                    case "menu":
                        // The argument is an R.id field name, such as navigation_next, looked up
                        // by reflection.
                        app.menu(R.id.class.getField(arg).getInt(null));
                        break;
                    case "tap":
                        app.tap(arg);
                        break;
                    case "type":
                        app.type(arg);
                        break;
                    case "seek":
                        app.seek(Integer.parseInt(arg));
                        break;
                    case "back":
                        app.back();
                        break;
                    case "drawer":
                        app.openDrawer();
                        break;
                    case "wait":
                        app.wait(Integer.parseInt(arg));
                        break;
                    case "await":
                        app.awaitDownload();
                        break;
                    case "js":
                        // The action name and its arguments are split on single spaces.
                        String[] parts = arg.split(" ");
                        app.js(parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
                        break;
                    case "spoken":
                        app.utteranceDone();
                        break;
                    case "notification":
                        app.notificationAction();
                        break;
                    case "restart":
                        // The old screen is destroyed before the new driver resets statics and
                        // launches again with the same host.
                        app.controller.pause().stop().destroy();
                        app = new AppDriver(host);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown step: " + step);
                }
                System.out.print(app.screen());
            }
        }
    }
}
