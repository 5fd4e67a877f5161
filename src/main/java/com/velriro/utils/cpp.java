package com.velriro.utils;

import java.util.ArrayList;

/**
 * Pair types named after their C++ counterparts; KProject keeps its namespace declarations
 * (prefix, location) in them.
 */
public class cpp {
   public static class stringpair_t {
      public stringpair_t(String first, String second) {
         this.first = first ;
         this.second = second ;
      }

      public final String first ;
      public final String second ;
   }

   public static class stringpairs_t extends ArrayList<stringpair_t> {
   }
}
