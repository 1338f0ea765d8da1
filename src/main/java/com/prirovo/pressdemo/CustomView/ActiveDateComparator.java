package com.prirovo.pressdemo.CustomView;

import com.prirovo.pressdemo.DataTypes.PlanProgress;

import hf.a_2;

import java.util.Comparator;

// Orders plan progress entries by their active_on value.
public final class ActiveDateComparator implements Comparator {
   @Override
   public final int compare(Object a, Object b) {
      return a_2.a(((PlanProgress)a).active_on, ((PlanProgress)b).active_on);
   }
}
