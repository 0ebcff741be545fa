/*
 * Answers whether the running firmware's build ID appears in a fixed list of build IDs. The list
 * is copied into a hash set once, at class load, for constant-time lookup.
 */
package com.welnelin.flashify.core;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;

public class KnownBuilds {

    /**
     * Entries are compared exactly, case included; the repeated LS720ZV5 collapses to one set
     * element.
     */
    private static final String[] KNOWN_BUILD_IDS =
            {
                    "JDQ39.I337UCUAMDB",
                    "JDQ39.I337UCUAMDL",
                    "JDQ39.I545VRUAMDK",
                    "JDQ39.SC04EOMUAMDI",
                    "IMM76D.I200VRALH2",
                    "JZO54K.I200VRBMA1",
                    "L01E20b",
                    "E98010g",
                    "E98810b",
                    "F240K10o",
                    "F240L10v",
                    "F240S10w",
                    "F160K20g",
                    "F160L20f",
                    "F160LV20d",
                    "F160S20f",
                    "MS87010a_05",
                    "MS77010f_01",
                    "VS87010B_12",
                    "VS93021B_05",
                    "LG870ZV4_06",
                    "US78011a",
                    "LG870ZV5_02",
                    "LS720ZV5",
                    "LS720ZV5",
                    "D80010d",
                    "VS98010b",
                    "D80010o",
                    "VS98012b",
                    "D80110c",
                    "D803",
                    "D802b",
                    "LS980ZV7",
                    "F320K",
                    "F320L",
                    "F320S",
                    "F320S11c",
                    "L-01F",
                    "F340K",
                    "P87510e",
                    "F260S10l",
                    "V50010a",
                    "V50010c",
                    "V50010e",
                    "D60510a",
                    "MS50010e",
                    "D50510a",
                    "LGL22",
                    "F220K",
                    "F300L"

            };

    /**
     * Declared after KNOWN_BUILD_IDS because static initializers run in textual order; placed
     * above the array, it would read null here.
     */
    private static final HashSet<String> BUILD_ID_SET = new HashSet<>(Arrays.asList(KNOWN_BUILD_IDS));

    /**
     * Build.ID is matched whole, so a device whose ID only starts with a listed value, for example
     * one with an extra suffix, is not known.
     */
    public static boolean isKnownBuild() {
        return BUILD_ID_SET.contains(Build.ID);
    }

}
