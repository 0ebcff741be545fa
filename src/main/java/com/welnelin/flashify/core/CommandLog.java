/*
 * Collects shell commands, their output and stack traces in one in-memory buffer that lasts as
 * long as the process. It can hand the whole text to an e-mail app through a chooser.
 */
package com.welnelin.flashify.core;

import android.content.Intent;

import com.welnelin.flashify.App;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The log of the shell commands run and what went wrong, kept for this run of the app.
 */
public class CommandLog {

    /**
     * StringBuffer is synchronized, so appends made from the executor's threads do not interleave
     * within a single call.
     */
    private static final StringBuffer log = new StringBuffer();

    public static void log(String text) {
        log.append(text).append('\n');
    }

    public static void logException(Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        log(trace.toString());
    }

    public static String getLog() {
        return log.toString();
    }

    /** Offers the log to an e-mail app. */
    public static void sendLogByEmail() {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_SUBJECT, "Flashify log");
        email.putExtra(Intent.EXTRA_TEXT, getLog());
        Intent chooser = Intent.createChooser(email, "Send log");
        // This flag is needed because App.context is not an activity, and starting an activity
        // from a non-activity context requires a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.context.startActivity(chooser);
    }
}
