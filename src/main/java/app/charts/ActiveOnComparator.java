/*
 * Orders PlanProgress rows by ascending active_on timestamp; PlanManager sorts a plan's rows with
 * it before taking the latest.
 */
package app.charts;

import com.prirovo.pressdemo.DataTypes.PlanProgress;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ActiveOnComparator<T> implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return ComparisonsKt.compareValues(Long.valueOf(((PlanProgress)first).active_on), Long.valueOf(((PlanProgress)second).active_on));
   }
}
