/*
 * Works out which custom recovery the device last booted by scanning the recovery log for TWRP,
 * PhilZ Touch or ClockworkMod lines, defaulting to Stock Recovery. getRecoveryName searches the
 * log through ShellRunner, while readRecoveryFromLog reads the file directly. startRecoveryLookup
 * runs getRecoveryName on a background thread, caches the result in recoveryName and posts it on
 * the default EventBus. isTwrp and isPhilz read that cache.
 */
package com.welnelin.flashify.core;

import android.text.TextUtils;

import com.welnelin.flashify.model.StringHolder;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class RecoveryInfo {

    /**
     * Stays null until a lookup finishes, and isTwrp and isPhilz return false until then.
     */
    public static String recoveryName;
    /**
     * Shared and reassigned by both lookups, so a later search starts from whichever file the last
     * one settled on.
     */
    private static File lastLogFile = new File("/cache/recovery/last_log");

    public static String getRecoveryName() {
        int count = 0;
        // Tries last_log, then last_log.0 through last_log.100, stopping at the first that exists.
        while (!ShellFiles.fileExists(lastLogFile) && count <= 100) {
            lastLogFile = new File("/cache/recovery/last_log." + count);
            count++;
        }
        String logPath = lastLogFile.getAbsolutePath();
        for (String line : ShellRunner.getInstance().runCommand("grep -E '[tT][wW][rR][pP]|" +
                "[pP][hH][iI][lL][zZ] [tT][oO][uU][cC][hH]|[cC][wW][mM]|[cC][lL][oO][cC][kK][wW][oO][rR][kK][mM][oO][dD]' " + logPath)) {
            String lowerCase = line.toLowerCase(Locale.US);
            if (line.matches("(.*)([tT][wW][rR][pP]\\s\\d\\.\\d\\.\\d\\.\\d)(.*)")) {
                return line.replaceFirst("(.*)([tT][wW][rR][pP]\\s\\d\\.\\d\\.\\d\\.\\d)(.*)", "$2");
            } else if (lowerCase.contains("philz touch") || lowerCase.contains("clockworkmod") || lowerCase.contains("cwm")) {
                return line;
            }
        }
        return "Stock Recovery";
    }

    public static void startRecoveryLookup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Computed once per process; later calls post the cached name again.
                if (recoveryName == null) {
                    recoveryName = getRecoveryName();
                }
                EventBus.getDefault().post(new StringHolder(recoveryName));
            }
        }).start();
    }

    public static String readRecoveryFromLog() {
        String res = "Stock Recovery";
        BufferedReader reader = null;
        try {
            // Find out what logFile we should use
            int count = 0;
            while (!lastLogFile.exists() && count <= 100) {
                lastLogFile = new File("/cache/recovery/last_log." + count);
                count++;
            }
            // Open the right one
            reader = new BufferedReader(new FileReader(lastLogFile));
            String line = reader.readLine();
            while (line != null) {
                String lineLowerCase = line.toLowerCase(Locale.US);
                if (lineLowerCase.contains("twrp")) {
                    int index = lineLowerCase.indexOf("twrp");
                    // Searches for the space after "twrp ", so the version right after TWRP is
                    // included; with no such space the generic name TWRP recovery is used.
                    int nextSpace = lineLowerCase.indexOf(' ', index + "twrp ".length());
                    if (nextSpace == -1)
                        res = "TWRP recovery";
                    else
                        res = line.substring(index, nextSpace);
                    break;
                } else if (lineLowerCase.contains("philz touch") || lineLowerCase.contains("philz recovery")) {
                    res = line;
                    break;
                } else if (lineLowerCase.contains("clockworkmod") || lineLowerCase.contains("cwm")) {
                    res = line;
                    break;
                }
                line = reader.readLine();
            }
            return res;
        } catch (IOException e) {
            // Log couldn't be read
            e.printStackTrace();
        } finally {
            if (reader != null)
                IOUtils.closeQuietly(reader);
        }
        return res;
    }

    public static boolean isTwrp() {
        return (!TextUtils.isEmpty(recoveryName) && recoveryName.toLowerCase(Locale.US).contains("twrp"));
    }

    public static boolean isPhilz() {
        return (!TextUtils.isEmpty(recoveryName) && recoveryName.toLowerCase(Locale.US).contains("philz"));
    }

}
