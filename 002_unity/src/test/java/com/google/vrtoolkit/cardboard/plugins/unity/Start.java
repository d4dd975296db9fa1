package com.google.vrtoolkit.cardboard.plugins.unity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches UnityCardboardActivity under Robolectric, its host here, through create,
 * start and resume, and prints the log lines of what reached the stand-ins. Robolectric hosts an
 * activity only inside its JUnit runner, so the launch is that runner's one method; it is not part
 * of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Runs the launch through JUnit so Robolectric can host it. Failure traces go to stderr, and
     * the exit code is 1 on any failure, 0 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        // Log lines go to standard output as they are written, not only to Robolectric's memory.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(UnityCardboardActivity.class).create().start().resume();
    }
}
