/*
 * Reports a Resources object's screen height, width and smallest width in dp, and its density dpi,
 * through one static facade. A static initializer picks one implementation object by API level,
 * and every public method forwards to it. The three implementations form a chain of subclasses, so
 * each newer level overrides only the lookups it changes and inherits the rest from the older
 * class.
 */
package android.support.v4.content.res;

import android.content.res.Resources;
import android.os.Build;

public final class ConfigurationHelper {
   /**
    * Assigned exactly once when the class loads and read by every public method; every branch of
    * the initializer assigns it, so it is never null afterwards.
    */
   private static ConfigurationHelperImpl IMPL;

   static {
      // The choice is made once, in the static initializer. API 17 and up add the density lookup,
      // API 13 to 16 use HoneycombMr2Impl and older levels GingerbreadImpl.
      if (Build.VERSION.SDK_INT >= 17) {
         IMPL = new JellybeanMr1Impl();
      } else if (Build.VERSION.SDK_INT >= 13) {
         IMPL = new HoneycombMr2Impl();
      } else {
         IMPL = new GingerbreadImpl();
      }
   }

   private ConfigurationHelper() {
   }

   /**
    * Each public getter is a one-line delegate, so the result on a given device depends only on
    * which implementation the initializer chose.
    */
   public static int getScreenHeightDp(Resources resources) {
      return IMPL.getScreenHeightDp(resources);
   }

   public static int getScreenWidthDp(Resources resources) {
      return IMPL.getScreenWidthDp(resources);
   }

   public static int getSmallestScreenWidthDp(Resources resources) {
      return IMPL.getSmallestScreenWidthDp(resources);
   }

   public static int getDensityDpi(Resources resources) {
      return IMPL.getDensityDpi(resources);
   }

   private interface ConfigurationHelperImpl {
      int getDensityDpi(Resources resources);

      int getScreenHeightDp(Resources resources);

      int getScreenWidthDp(Resources resources);

      int getSmallestScreenWidthDp(Resources resources);
   }

   /**
    * Overrides only getDensityDpi; the three dp lookups come from HoneycombMr2Impl.
    */
   private static class JellybeanMr1Impl extends ConfigurationHelper.HoneycombMr2Impl {
      JellybeanMr1Impl() {
         super();
      }

      public int getDensityDpi(Resources resources) {
         return ConfigurationHelperJellybeanMr1.getDensityDpi(resources);
      }
   }

   /**
    * Replaces the three dp lookups but keeps GingerbreadImpl's getDensityDpi, so on API 13 to 16
    * density still goes through the Gingerbread helper.
    */
   private static class HoneycombMr2Impl extends ConfigurationHelper.GingerbreadImpl {
      HoneycombMr2Impl() {
         super();
      }

      public int getScreenHeightDp(Resources resources) {
         return ConfigurationHelperHoneycombMr2.getScreenHeightDp(resources);
      }

      public int getScreenWidthDp(Resources resources) {
         return ConfigurationHelperHoneycombMr2.getScreenWidthDp(resources);
      }

      public int getSmallestScreenWidthDp(Resources resources) {
         return ConfigurationHelperHoneycombMr2.getSmallestScreenWidthDp(resources);
      }
   }

   /**
    * Base of the chain and the only class that implements the interface directly; all four lookups
    * go to ConfigurationHelperGingerbread.
    */
   private static class GingerbreadImpl implements ConfigurationHelper.ConfigurationHelperImpl {
      GingerbreadImpl() {
      }

      public int getScreenHeightDp(Resources resources) {
         return ConfigurationHelperGingerbread.getScreenHeightDp(resources);
      }

      public int getScreenWidthDp(Resources resources) {
         return ConfigurationHelperGingerbread.getScreenWidthDp(resources);
      }

      public int getSmallestScreenWidthDp(Resources resources) {
         return ConfigurationHelperGingerbread.getSmallestScreenWidthDp(resources);
      }

      public int getDensityDpi(Resources resources) {
         return ConfigurationHelperGingerbread.getDensityDpi(resources);
      }
   }
}
