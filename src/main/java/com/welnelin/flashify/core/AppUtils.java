/*
 * Small helpers for display text and app identity. Sizes and elapsed times become readable
 * strings, and string arrays are joined in English. The app's signing certificates are compared
 * with the R.array.chaves resource, and the matching one is hashed with SHA-1 and checked against
 * SHA1_HASHES.
 */
package com.welnelin.flashify.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.welnelin.flashify.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils {

   private static final String[] SIZE_UNITS = {"%.0f bytes", "%.0f KB", "%.1f MB", "%.2f GB", "%.3f TB"};

   static final String[] SHA1_HASHES = {
         "d7a95b260e5552c7db859926650df5ca9621a591",
         "94f7a603310e5f3b6f381ec540f5d99a3f53df72",
         "339a84133429c3dc96ebefec95809819dd75d163"
   };

   /**
    * Divides by 1024 and moves to the next unit until the value drops below 1024 or the TB unit is
    * reached; 5242880 bytes gives 5120 KB, then 5.0, printed as 5.0 MB.
    */
   private static String formatSizeUnit(int unitNum, double size) {
      if (size < 1024 || unitNum == SIZE_UNITS.length - 1)
         return String.format(SIZE_UNITS[unitNum], size);
      return formatSizeUnit(unitNum + 1, size / 1024d);
   }

   /**
    * Picks the largest unit whose count is at least one, taking a month as four weeks and a year
    * as 365 days; 364 days gives 52 weeks, 13 months and 0 years, so the result is 13 months ago.
    */
   public static String getTimeAgo(long time) {
      long seconds = ((System.currentTimeMillis() - time) / 1000);
      long minutes = seconds / 60;
      long hours = minutes / 60;
      long days = hours / 24;
      long weeks = days / 7;
      long months = weeks / 4;
      long years = days / 365;

      return minutes < 1 ? formatElapsed(seconds, "second") : hours < 1 ? formatElapsed(minutes, "minute") : days < 1 ? formatElapsed(hours, "hour") : weeks < 1 ? formatElapsed(days, "day") : months < 1 ? formatElapsed(weeks, "week") : years < 1 ? formatElapsed(months, "month") : formatElapsed(years, "year");
   }

   private static String formatElapsed(long amount, String measure) {
      // Adds the plural s for every amount except exactly one.
      return (new StringBuilder()).append(amount).append(" ").append(measure).append(amount == 1L ? "" : "s").append(" ago").toString();
   }

   /**
    * True when no certificate string equals an entry of R.array.chaves, and also when the package
    * lookup fails.
    */
   public static boolean isSignatureMismatch(Context context) {
      try {
         PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(),
               PackageManager.GET_SIGNATURES);
         String[] chaves = context.getResources().getStringArray(R.array.chaves);
         Signature[] arr = pkg.signatures;
         for (Signature sig : arr) {
            String chave = sig.toCharsString();
            for (String s : chaves)
               if (chave.equals(s))
                  return false;
         }

      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }
      return true;
   }

   /**
    * Runs the same search as isSignatureMismatch and returns the first matching certificate
    * string, or null.
    */
   public static String findMatchingSignature(Context context) {
      try {
         PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(),
               PackageManager.GET_SIGNATURES);
         String[] chaves = context.getResources().getStringArray(R.array.chaves);
         Signature[] arr = pkg.signatures;
         for (Signature sig : arr) {
            String chave = sig.toCharsString();
            for (String s : chaves)
               if (chave.equals(s))
                  return chave;
         }

      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }
      return null;
   }

   public static String toHex(byte[] buf) {
      String result = "";
      // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so byte 0x0a
      // yields 0a rather than a.
      for (int i = 0; i < buf.length; i++)
         result +=
               Integer.toString((buf[i] & 0xff) + 0x100, 16).substring(1);
      return result;
   }

   public static String getAppVersion(Context context) {
      try {
         PackageManager manager = context.getPackageManager();
         PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
         return info.versionName;
      } catch (PackageManager.NameNotFoundException e) {
         // Failure to find the app's own package surfaces as an unchecked RuntimeException rather
         // than a null version.
         throw new RuntimeException("Could not get package name: " + e);
      }
   }

   /**
    * Commas appear only with three or more items, and the last one has no space before and:
    * {a,b,c} gives a, b, and c, {a,b} gives a and b, a single item stands alone and an empty array
    * gives an empty string.
    */
   public static String joinWithAnd(String[] strings) {
      String result = "";
      for (int i = 0; i < strings.length; i++) {
         if (i > 0) {
            if (strings.length > 2) {
               result += i == strings.length - 1 ? "," : ", ";
            }
         }
         if (strings.length > 1)
            if (i == strings.length - 1) {
               result += " and ";
            }
         result += strings[i];
      }
      return result;
   }

   public static String formatSize(long sizeInBytes) {
      return formatSizeUnit(0, sizeInBytes);
   }

   public static String sha1Hex(byte[] bytes) {
      MessageDigest instance = null;
      try {
         instance = MessageDigest.getInstance("SHA-1");
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      }
      byte[] crypto = instance.digest(bytes);
      return toHex(crypto);
   }

   /**
    * Hashes the UTF-8 bytes of the matching certificate string; returns null when none matches.
    */
   public static String getSignatureHash(Context context) {
      String signature = findMatchingSignature(context);
      if (signature != null) {
         try {
            return sha1Hex(signature.getBytes("utf-8"));
         } catch (UnsupportedEncodingException e) {
         }
      }
      return null;
   }

   /**
    * A null hash never matches, since equals on a listed value returns false.
    */
   public static boolean isKnownHash(String hash) {
      boolean isKnown = false;
      for (String h:SHA1_HASHES){
         if (h.equals(hash))
            isKnown = true;
      }
      return isKnown;
   }
}
