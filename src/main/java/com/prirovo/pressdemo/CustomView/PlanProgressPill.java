/*
 * Draws a pill-shaped outline with a progress stroke traced around it. On each draw, the outline
 * is painted first. setupArcs then reloads the latest plan state and its progress entries through
 * loadDetails and asks PlanManager for the stage that matches the latest progress count. It turns
 * that stage's completion into a percentage, and drawProgress uses it to decide how much of the
 * outline to cover. Paint colours and widths are only applied in onAttachedToWindow, so drawing
 * relies on the view being attached first.
 */
package com.prirovo.pressdemo.CustomView;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;


import com.prirovo.pressdemo.DataTypes.PlanProgress;
import com.prirovo.pressdemo.DataTypes.PlanState;
import com.prirovo.pressdemo.R;

import app.database.PlanRepository;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.charts.PlanManager;

import kotlin.ranges.RangesKt;

public final class PlanProgressPill extends View {
   /**
    * Snapshot rebuilt by loadDetails on every draw; null when the repository has no plan state, in
    * which case only the outline is drawn.
    */
   private ProgramDetails details;
   private RectF bounds;
   private Paint activePaint;
   private Paint progressPaint;
   /**
    * Pulled in from the right and bottom edges of the pill shape in both drawing methods.
    */
   private float strokeInset;
   private int styleColor;
   private int activeColor;
   private final int progressColor;
   private int planProgressDay;

   /**
    * Value holder for the current plan state, its sorted progress entries, the matching stage and
    * the latest progress count; equals and hashCode use all four.
    */
   public static final class ProgramDetails {
      private final PlanState planState;
      private final List<PlanProgress> planProgressList;
      private final PlanManager.Stage programStage;
      private final int latestProgress;

      public ProgramDetails(PlanState planState, List<? extends PlanProgress> planProgress, PlanManager.Stage programStage, int latestProgress) {
         super();
         this.planState = planState;
         // The cast keeps the caller's list reference; later changes to that list show up here.
         this.planProgressList = (List<PlanProgress>) planProgress;
         this.programStage = programStage;
         this.latestProgress = latestProgress;
      }

      public final PlanState getPlanState() {
         return this.planState;
      }

      public final int getLatestProgress() {
         return this.latestProgress;
      }

      @Override
      public boolean equals(Object other) {
         if(this == other) {
            return true;
         } else if(!(other instanceof ProgramDetails)) {
            return false;
         } else {
            ProgramDetails otherDetails = (ProgramDetails)other;
            if(!Objects.equals(this.planState, otherDetails.planState)) {
               return false;
            } else if(!Objects.equals(this.planProgressList, otherDetails.planProgressList)) {
               return false;
            } else if(this.programStage != otherDetails.programStage) {
               return false;
            } else {
               return this.latestProgress == otherDetails.latestProgress;
            }
         }
      }

      @Override
      public int hashCode() {
         // planState is dereferenced directly; loadDetails only builds this object when the state
         // is non-null.
         int result = this.planState.hashCode();
         result = (result * 31 + this.planProgressList.hashCode()) * 31;
         PlanManager.Stage stage = this.programStage;
         // The stage can be null, because stageForProgressCount may return null, so it hashes as 0
         // here.
         return (result + (stage == null?0:stage.hashCode())) * 31 + this.latestProgress;
      }

      @Override
      public String toString() {
         return "ProgramDetails(planState=" + this.planState + ", planProgress=" + this.planProgressList + ", programStage=" + this.programStage + ", latestProgress=" + this.latestProgress + ")";
      }
   }

   // Progress runs around the pill: top line, right arc, bottom line, left arc, then back along the top.
   private final void drawProgress(Canvas canvas, float planProgress) {
      // Both halves are integer-divided before conversion to float. Example, 400x100 view:
      // halfSize = min(200, 50) = 50.
      float halfSize = RangesKt.coerceAtMost(this.getWidth() / 2, this.getHeight() / 2);
      // Same example: right = 400/1.25 + 50 - 10 = 360 and bottom = 100/1.8 + 50 - 10 ≈ 95.6, so
      // rightArc spans x 240..360 and leftArc spans x 10..120.
      float right = (float)((double)this.getWidth() / 1.25D) + halfSize - this.strokeInset;
      float bottom = (float)((double)this.getHeight() / 1.8D) + halfSize - this.strokeInset;
      RectF rightArc = new RectF(2.0F * right / 3.0F, 10.0F, right, bottom);
      RectF leftArc = new RectF(10.0F, 10.0F, right / 3.0F, bottom);
      if(planProgress > 0.0F) {
         float halfLength = (right - 40.0F) / 2.0F;
         // The first 12.5% covers the top line toward the right arc. With right = 360, halfLength
         // = 160, so at 12.5% the line runs from 180 to 320, which is right - 40.
         canvas.drawLine(right / 2.0F, 10.0F, (float)((planProgress < 12.5F ? planProgress : 12.5F) * halfLength / 12.5D) + halfLength, 10.0F, this.progressPaint);
      }

      if(planProgress > 12.5D) {
         // The next 25% sweeps up to 180 degrees clockwise from the top (270) down the right side.
         // At 25% the sweep is 90 degrees.
         float sweep = (planProgress - 12.5F) / 25.0F * 180.0F;
         canvas.drawArc(rightArc, 270.0F, sweep < 180.0F ? sweep : 180.0F, false, this.progressPaint);
      }

      if(planProgress > 37.5D) {
         float startX = right - 40.0F;
         // The bottom line is drawn leftward from right - 40. At 62.5% it reaches x = 40; at 50%
         // with right = 360 it ends at 360 - (280 * 12.5 / 25 + 40) = 180.
         float endX = right - ((right - 2.0F * 40.0F) * ((planProgress < 62.5F ? planProgress : 62.5F) - 37.5F) / 25.0F + 40.0F);
         canvas.drawLine(startX, bottom, endX, bottom, this.progressPaint);
      }

      if(planProgress > 62.5D) {
         // Starts at the bottom (90 degrees) and sweeps clockwise up the left side. It is complete
         // at 87.5%.
         float sweep = ((planProgress < 87.5F ? planProgress : 87.5F) - 62.5F) / 25.0F * 180.0F;
         canvas.drawArc(leftArc, 90.0F, sweep < 180.0F ? sweep : 180.0F, false, this.progressPaint);
      }

      if(planProgress > 87.5D) {
         // The last 12.5% runs along the top from x = 40. At 100% it ends at right / 2, where the
         // first segment began.
         canvas.drawLine(40.0F, 10.0F, ((planProgress < 100.0F ? planProgress : 100.0F) - 87.5F) * (right / 2.0F) / 12.5F, 10.0F, this.progressPaint);
      }

   }

   /**
    * Uses the same geometry formulas as drawProgress so the progress stroke lies on this outline;
    * changing one without the other misaligns them.
    */
   private final void drawBackground(Canvas canvas) {
      float halfSize = RangesKt.coerceAtMost(this.getWidth() / 2, this.getHeight() / 2);
      float right = (float)((double)this.getWidth() / 1.25D) + halfSize - this.strokeInset;
      float bottom = (float)((double)this.getHeight() / 1.8D) + halfSize - this.strokeInset;
      RectF rightArc = new RectF(2.0F * right / 3.0F, 10.0F, right, bottom);
      RectF leftArc = new RectF(10.0F, 10.0F, right / 3.0F, bottom);
      if(canvas != null) {
         float lineEnd = right - 40.0F;
         // The top and bottom lines both span from x = 50 to right - 40, between the two arcs.
         canvas.drawLine(50.0F, 10.0F, lineEnd, 10.0F, this.activePaint);
         canvas.drawArc(rightArc, 270.0F, 180.0F, false, this.activePaint);
         canvas.drawLine(50.0F, bottom, lineEnd, bottom, this.activePaint);
         canvas.drawArc(leftArc, 90.0F, 180.0F, false, this.activePaint);
      }

   }

   private final void computeBounds() {
      RangesKt.coerceAtMost(this.getWidth() / 2, this.getHeight() / 2);
      this.getWidth();
      this.getHeight();
   }

   /**
    * Both strokes are 5 px wide. Until this runs on attach, the paints built in the constructor
    * have only the anti-alias flag and default colour.
    */
   private final void initPaints() {
      Paint activePaint = this.activePaint;
      activePaint.setStyle(Paint.Style.STROKE);
      activePaint.setAntiAlias(true);
      activePaint.setColor(this.activeColor);
      activePaint.setStrokeWidth(5.0F);
      Paint progressPaint = this.progressPaint;
      progressPaint.setStyle(Paint.Style.STROKE);
      progressPaint.setAntiAlias(true);
      progressPaint.setColor(this.progressColor);
      progressPaint.setStrokeWidth(5.0F);
   }

   /**
    * Runs on every onDraw, so each frame triggers a fresh repository read through loadDetails.
    */
   private final void setupArcs(Canvas canvas) {
      this.loadDetails();
      ProgramDetails details = this.details;
      if(details != null) {
         PlanManager planManager = PlanManager.instance;
         // The stage is looked up from the latest progress count. A null stage yields 0%, which
         // leaves only the outline visible.
         PlanManager.Stage stage = planManager.stageForProgressCount(details.getLatestProgress());
         float completion;
         if(stage == null) {
            completion = 0.0F;
         } else {
            // Scaled by 100 to match the 0–100 range that drawProgress splits into segments.
            completion = planManager.getStageCompletion(this.details.getPlanState(), stage) * 100.0F;
         }

         if(canvas != null) {
            this.drawProgress(canvas, completion);
         }
      }

   }

   /**
    * Builds a new repository on each call. With no latest plan state, details is cleared rather
    * than left holding old data.
    */
   public final void loadDetails() {
      PlanRepository repository = new PlanRepository();
      PlanState state = repository.getLatestPlanState();
      if(state != null) {
         Iterable<PlanProgress> allProgress = repository.getAllPlanProgress();
         Collection<PlanProgress> matching = new ArrayList<>();
         Iterator<PlanProgress> iterator = allProgress.iterator();

         // Keep only the progress entries that belong to the current plan.
         while(iterator.hasNext()) {
            PlanProgress progress = iterator.next();
            // Only entries whose started_on equals the current state's started_on are kept.
            if(progress.started_on == state.started_on) {
               matching.add(progress);
            }
         }

         // After the ascending sort by active_on, lastOrNull gives the entry with the greatest
         // active_on. An empty list leaves the count at 0.
         List<PlanProgress> sorted = CollectionsKt.sortedWith(matching, new ActiveDateComparator());
         PlanProgress latest = CollectionsKt.lastOrNull(sorted);
         int progressCount = 0;
         if(latest != null) {
            progressCount = latest.progress_count;
         }

         // The stage may be null for this count; ProgramDetails stores it as is.
         PlanManager.Stage stage = PlanManager.instance.stageForProgressCount(progressCount);
         this.details = new ProgramDetails(state, sorted, stage, progressCount);
      } else {
         this.details = null;
      }

   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Paints must be configured before the first onDraw, which follows attachment.
      this.initPaints();
      this.computeBounds();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // The outline is drawn before the progress, so the progress colour paints over it.
      this.drawBackground(canvas);
      this.setupArcs(canvas);
   }

   public final void setPlanProgressDay(int planProgressDay) {
      this.planProgressDay = planProgressDay;
   }

   public PlanProgressPill(Context ctx, AttributeSet attrs) {
      super(ctx, attrs);
      this.bounds = new RectF();
      this.activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.strokeInset = 10.0F;
      // planProgressDay stays -1 until setPlanProgressDay is called.
      this.planProgressDay = -1;
      Resources.Theme theme = this.getContext().getTheme();
      TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.PlanProgressPill, 0, 0);

      try {
         int defaultColor = ContextCompat.getColor(this.getContext(), R.color.primaryGrey);
         // The styled attribute is read with getInt, and primaryGrey is the fallback.
         this.styleColor = typedArray.getInt(R.styleable.PlanProgressPill_ppp_a_style, defaultColor);
      } finally {
         this.invalidate();
      }

      // activeColor is fixed to primaryGrey whatever the attribute says.
      this.activeColor = ContextCompat.getColor(this.getContext(), R.color.primaryGrey);
      this.progressColor = ContextCompat.getColor(this.getContext(), R.color.planProgressPill);
   }
}
