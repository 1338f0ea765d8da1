/*
 * Compares two PlanProgress entries by their active_on values through Kotlin's compareValues, so a
 * sort using it yields ascending active_on order.
 */
package com.prirovo.pressdemo.CustomView;

import com.prirovo.pressdemo.DataTypes.PlanProgress;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

// Orders plan progress entries by their active_on value.
public final class ActiveDateComparator implements Comparator {
   @Override
   public final int compare(Object a, Object b) {
      return ComparisonsKt.compareValues(((PlanProgress)a).active_on, ((PlanProgress)b).active_on);
   }
}
