/*
 * Orders result nodes so that hits come before any other node. Hits are sorted by the where bit
 * they matched in and then by start offset, so a request header hit (1) at 40 precedes a response
 * header hit (4) at 0. Two non-hits, or hits with equal where and start, compare equal.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;

import java.util.Comparator;

public final class HitComparator implements Comparator {
   private static int compareHits(ModelNode mn1, ModelNode mn2) {
      if (mn1 instanceof ModelNodeHit && mn2 instanceof ModelNodeHit) {
         ModelNodeHit hit1 = (ModelNodeHit)mn1;
         ModelNodeHit hit2 = (ModelNodeHit)mn2;
         if (hit1.getWhere() < hit2.getWhere()) {
            return -1;
         }

         if (hit1.getWhere() > hit2.getWhere()) {
            return 1;
         }

         if (hit1.getStart() < hit2.getStart()) {
            return -1;
         }

         if (hit1.getStart() > hit2.getStart()) {
            return 1;
         }
      } else {
         if (mn1 instanceof ModelNodeHit) {
            return -1;
         }

         if (mn2 instanceof ModelNodeHit) {
            return 1;
         }
      }

      return 0;
   }

   @Override
   public final int compare(Object o1, Object o2) {
      return compareHits((ModelNode)o1, (ModelNode)o2);
   }
}
