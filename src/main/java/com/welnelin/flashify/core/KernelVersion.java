/*
 * Builds a short kernel version from /proc/version, returning an empty string if the file can't be
 * read.
 */
package com.welnelin.flashify.core;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class KernelVersion {

    public static String getKernelVersion() {
        String kernelVersion;
        try {
            String procVersion = FileUtils.readFileToString(new File("/proc/version")).trim();
            kernelVersion = procVersion.substring(0, procVersion.indexOf('('));
            int index = procVersion.indexOf('#');
            if (index == -1) return kernelVersion;
            // Appends the token from '#' to the next space to the text before the first '(':
            // "Linux version 3.4.0 (build) #1 SMP" gives "Linux version 3.4.0 #1".
            kernelVersion += procVersion.substring(index, procVersion.indexOf(' ', index));
            return kernelVersion;
        } catch (IOException e) {

        }
        return "";
    }


}
