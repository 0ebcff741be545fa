/*
 * Exposes lowercased build identifiers and maps a few recognized devices to a boot partition
 * location.
 */
package com.welnelin.flashify.core;

import android.os.Build;

import java.util.Locale;

public class DeviceInfo {

    /**
     * Locale.US keeps lowercasing independent of the default locale, so comparisons with the
     * lowercase literals below hold.
     */
    public static String device = Build.DEVICE.toLowerCase(Locale.US);
    public static String board = Build.BOARD.toLowerCase(Locale.US);
    public static String model = Build.MODEL.toLowerCase(Locale.US);

    public static String getPartitionPath() {
        if (device.equals("m8whl") || device.equals("m8_whl")) {
            return "mmcblk0p42";
        } else if (device.equals("gt-i9300") || device.equals("galaxy s3") || device.equals("galaxys3") || device.equals("m0") || device.equals("i9300")
                || board.equals("gt-i9300") || board.equals("m0") || board.equals("i9300")) {
            return "/dev/block/mmcblk0p5";
        }

        // Any other device gets null.
        return null;
    }

}
