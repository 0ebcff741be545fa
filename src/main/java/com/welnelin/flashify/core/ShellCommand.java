/*
 * Runs one command through the shared ShellRunner, with an echo of $? after a marker appended, and
 * turns the marked exit code into null for success or into an error text. Every command and its
 * output go to CommandLog. The constructor does the same on App.executor and posts the dismissal
 * and the callback to the UI thread. rebootToRecovery is state shared between Flasher.leaveZip,
 * which sets it, and Flasher.reboot, which consumes it.
 */
package com.welnelin.flashify.core;

import android.app.Activity;

import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.h;
import com.welnelin.flashify.App;

import java.util.List;

/**
 * Runs shell commands as root. The instance form shows its message while the command runs off
 * the UI thread, then tells the callback, if any.
 */
public class ShellCommand {

    private static final String EXIT_MARK = "ShellCommand-exit:";

    /** Set when the next reboot is to go into recovery; Flasher.reboot honours and clears it. */
    public static boolean rebootToRecovery;

    public ShellCommand(final Activity activity, String message, final ResultCallback callback,
            final String command) {
        final g dialog = new h(activity).b(message).a(true, 0).a(false).c();
        App.executor.execute(new Runnable() {
            @Override
            public void run() {
                final String error = runCommand(command);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (callback != null) {
                            // The output lines are not passed: the list argument is null, and
                            // error is null on success.
                            callback.onResult(null, error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null when the command succeeded, else its output as the error text.
     */
    public static String runCommand(String command) {
        CommandLog.log("$ " + command);
        // The echo prints $?, the exit status of the command just before it, after the marker.
        List<String> lines = ShellRunner.getInstance().runCommand(command, "echo " + EXIT_MARK + "$?");
        if (lines == null) {
            CommandLog.log("No answer from the shell.");
            return "No answer from the shell.";
        }
        StringBuilder output = new StringBuilder();
        String exit = null;
        for (String line : lines) {
            if (line.startsWith(EXIT_MARK)) {
                // Example: the output "dd: write error" followed by "ShellCommand-exit:1" gives
                // exit "1", so "dd: write error" is returned.
                exit = line.substring(EXIT_MARK.length()).trim();
            } else {
                output.append(line).append('\n');
            }
        }
        CommandLog.log(output + "exit " + exit);
        if ("0".equals(exit)) {
            return null;
        }
        // A failure with no output still returns text, naming the command.
        return output.length() > 0 ? output.toString().trim() : "Error running " + command;
    }
}
