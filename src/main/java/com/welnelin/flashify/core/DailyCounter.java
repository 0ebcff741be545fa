/*
 * Keeps a count that restarts each day in a hidden file under the public Pictures directory;
 * increment and decrement read the current day's value and write it back plus or minus one.
 */
package com.welnelin.flashify.core;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.io.FileUtils;

public class DailyCounter {

   static final File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
   static final File counterFile = new File(picturesDir, ".pic-store");

   public static int getCount() {
      int count = 0;
      try {
         // A missing file or unparsable content falls into the catch and gives 0.
         count = Integer.parseInt(FileUtils.readFileToString(counterFile));
         Calendar now = GregorianCalendar.getInstance();
         Calendar lastMod = Calendar.getInstance();
         lastMod.setTimeInMillis(counterFile.lastModified());
         // Only the day of year is compared, so a count written on a different day reads as 0.
         if (now.get(Calendar.DAY_OF_YEAR) != lastMod.get(Calendar.DAY_OF_YEAR)) {
            count = 0;
         }
      } catch (Exception e) {
      }
      return count;
   }

   private static void saveCount(int count) {
      try {
         if (!picturesDir.exists()) {
            picturesDir.mkdirs();
         }
         FileUtils.write(counterFile, count + "");
      } catch (IOException e) {
      }
   }

   public static void increment() {
      saveCount(getCount() + 1);
   }

   public static void decrement() {
      saveCount(getCount() - 1);
   }
}
