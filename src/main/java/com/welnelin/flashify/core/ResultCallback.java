/*
 * Every method has an empty default, so an implementer overrides only the form its task calls and
 * the other calls do nothing. ShellCommand and Flasher call the list-and-error form.
 */
package com.welnelin.flashify.core;

import com.welnelin.flashify.model.StringHolder;

import java.io.File;
import java.util.List;

/**
 * Hears the result of a task; each caller overrides the form its task reports in.
 */
public interface ResultCallback {

    /** A flash's output lines, and its error text or null on success. */
    default void onResult(List<String> lines, String error) {
    }

    default void onResult(boolean success, Exception exception, File source) {
    }

    default void onResult(StringHolder result) {
    }

    default void onBackground() {
    }
}
