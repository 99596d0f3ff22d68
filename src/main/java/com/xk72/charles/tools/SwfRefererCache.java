package com.xk72.charles.tools;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map bounded in size; the eldest entry is evicted first.
 */
class SwfRefererCache extends LinkedHashMap<String, URL>
{
   /**
    * The implicit super() keeps insertion order, so reading an entry does not save it from
    * eviction.
    */
   private static final int MAX_ENTRIES = 1024;
   final SwfRefererFilter filter;

   SwfRefererCache(SwfRefererFilter filter)
   {
      this.filter = filter;
   }

   /** Drops the eldest entry once more than MAX_ENTRIES are held. */
   @Override
   protected boolean removeEldestEntry(Map.Entry<String, URL> eldest)
   {
      // The map holds at most 1024 entries; inserting the 1025th drops the eldest.
      return size() > MAX_ENTRIES;
   }
}
