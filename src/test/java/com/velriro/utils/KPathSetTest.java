/*
 * Tests KPathSet's int-array encoding. Element 0 holds the used length. Each path piece is one
 * word of up to four characters followed by a link that holds the next sibling's index, or 0 when
 * there is none.
 */
package com.velriro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class KPathSetTest {
   /**
    * Puts character i into byte i, low byte first, so word("abc") is 'a' | 'b'<<8 | 'c'<<16; this
    * only fits strings of at most four characters below 256.
    */
   private static int word(String s) {
      int word = 0 ;
      for (int i = 0 ; i != s.length() ; ++i)
         word |= s.charAt(i) << (8 * i) ;
      return word ;
   }

   @Test
   public void packsSharedPrefixesOnceAndLinksSiblings() {
      KPathSet paths = new KPathSet() ;
      assertEquals(1, paths.getEncodedArray()[0]) ;

      paths.insert("abc") ;
      paths.insert("abc") ;
      // Inserting the same path twice stores it once: header, word and link make 3.
      assertEquals(3, paths.getEncodedArray()[0]) ;

      paths.insert("abd") ;
      paths.insert("abcdefg") ;
      paths.insert("abcdxyz") ;
      int[] data = paths.getEncodedArray() ;
      // abc links to abd at 3, abd to abcd at 5, and abcd's 0 ends the siblings; abcd's pieces efg
      // and xyz follow at 7 and 9. The copy stops at data[0], since the array can be longer than
      // its used part.
      assertArrayEquals(new int[] { 11, word("abc"), 3, word("abd"), 5, word("abcd"), 0, word("efg"), 9, word("xyz"), 0 },
         Arrays.copyOf(data, data[0])) ;
   }
}
