/*
 * Packs strings into an int-array trie. Each string becomes a run of 4-byte words, and each word
 * is stored as a pair: its value and the index of the next alternative at that position. insert
 * follows matches forward and mismatches along that index, then appends the unmatched tail.
 * getEncodedArray writes the used length into slot 0.
 */
package com.velriro.utils;

public class KPathSet {
   private static class DataVector {
      public DataVector() {}

      public final int size() {return d_size ;}

      public final void push_back(int n) {
         if (d_size == d_capacity)
            grow();

         d_data[d_size] = n ;
         ++d_size ;
      }

      public final int get(int n) {return d_data[n] ;}
      public final void set(int i, int n) {d_data[i] = n ;}

      public final int[] data() {return d_data ;}

      private final void grow() {
         // Capacity grows 0, 4, 20, 84, so the first push allocates the array.
         grow(4 * (d_capacity + 1)) ;
      }

      private final void grow(int newCapacity) {
         int[] olddata = d_data ;
         d_data = new int[newCapacity] ;
         d_capacity = newCapacity ;

         if (d_size != 0)
            System.arraycopy(olddata, 0, d_data, 0, d_size) ;
      }

      private int[] d_data = null ;
      private int d_size = 0 ;
      private int d_capacity = 0 ;
   }

   private static class KStringAggregator {
      public KStringAggregator(String s) {
         d_bytes = s.getBytes() ;
      }

      public final int size() {
         // One word per four bytes, plus one. A length of 8 gives 3 words, the last all zero,
         // while 5 gives 2, the last holding only byte 4.
         return (d_bytes.length >> 2) + 1 ;
      }
      public final int get(final int i) {
         int ret = 0 ;
         int byteIndex = (i << 2) ;

         for (int nByte = 0 ; nByte < 4 && byteIndex < d_bytes.length ; ++nByte, ++byteIndex)
            ret |= ((d_bytes[byteIndex] + 256) & 0xff) << (nByte << 3) ;

         return ret ;
      }

      private final byte[] d_bytes ;
   }

   public KPathSet() {
      d_data.push_back(0) ;
   }
   /**
    * The live backing array is returned and may be longer than the data, so readers must take the
    * length from slot 0.
    */
   public final int[] getEncodedArray() {
      d_data.set(0, d_data.size()) ;

      return d_data.data() ;
   }

   public final void insert(String s) {
      KStringAggregator aggrStr = new KStringAggregator(s) ;

      // Slot 0 is the header, so index 0 also means "no pair"; with only the header stored there
      // is nothing to walk.
      int n = d_data.size() == 1 ? 0 : 1 ;
      int pn = 0 ;
      int i = 0 ;
      int size = aggrStr.size() ;

      while (i < size) {
         int nChar = aggrStr.get(i) ;

         if (n == 0) {
            int newn = d_data.size() ;

            for ( ; i != size ; ++i) {
               d_data.push_back(aggrStr.get(i)) ;
               d_data.push_back(0) ;
            }

            if (pn != 0)
               d_data.set(pn + 1, newn) ;

            return ;
         }

         if (nChar == d_data.get(n)) {
            pn = 0 ;
            n += 2 ;
            ++i ;
         }
         else {
            // pn remembers the pair whose zero next-alternative index gets patched to point at the
            // new tail.
            pn = n ;
            n = d_data.get(n + 1) ;
         }
      }
   }

   private final DataVector d_data = new DataVector() ;
}
