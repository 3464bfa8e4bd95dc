/*
 * Runs as a single JUnit test so that Robolectric can host the app. It uses AppHarness to launch
 * and send, but waits for replies itself, so stray or late replies are printed instead of failing
 * as AppHarness.reply would.
 */
package com.mitarix.piuu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Not a test: the README's run command. Starts the app as Android does and plays the game script:
 * each non-blank line of the file named by -Dcalls is one bridge envelope, sent through
 * JsbBridge.callByScript. Prints each reply with its callback id, each activity or broadcast that
 * the app started, and what a call threw.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        AppHarness h = new AppHarness();
        h.launch();
        System.out.println("started " + h.activity.getClass().getName());
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")));
        // Broadcasts sent during launch are counted here, so only those a call causes are printed.
        int broadcasts = shadowOf(h.app).getBroadcastIntents().size();
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            String id;
            try {
                id = h.send(line);
            } catch (RuntimeException e) {
                System.out.println("call " + line + " threw " + e);
                continue;
            }
            System.out.println("call " + id + " " + line);
            long end = System.currentTimeMillis() + 1500;
            boolean answered = false;
            // Waits up to 1.5 s for the reply carrying this call's id; replies for other ids are
            // printed but keep the wait going.
            while (!answered && System.currentTimeMillis() < end) {
                AppHarness.idle();
                String[] r = h.replies.poll(20, TimeUnit.MILLISECONDS);
                if (r != null) {
                    System.out.println("reply " + r[0] + " " + r[1]);
                    answered = r[0].equals(id);
                }
            }
            // Whatever else is queued, started or broadcast after the wait is flushed now, so it
            // shows under this call rather than the next one.
            for (String[] r; (r = h.replies.poll()) != null; ) {
                System.out.println("reply " + r[0] + " " + r[1]);
            }
            for (Intent i; (i = shadowOf(h.app).getNextStartedActivity()) != null; ) {
                System.out.println("activity " + i);
            }
            List<Intent> sent = shadowOf(h.app).getBroadcastIntents();
            // broadcasts keeps its value across lines, so each pass prints only the intents added
            // since the previous one.
            for (; broadcasts < sent.size(); broadcasts++) {
                System.out.println("broadcast " + sent.get(broadcasts));
            }
        }
    }
}
