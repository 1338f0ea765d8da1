/*
 * Draws a 240-degree gauge track that opens at the bottom, with one coloured segment for the
 * current score and the score number centred inside. setScore stores the value in both arc and
 * poopScore and requests a redraw. Each onDraw reapplies the paints, choosing the segment colour
 * from the score, and recomputes square bounds and text bounds. It then draws the track, the score
 * segment (skipped for 0) and the label, in that order.
 */
package com.prirovo.pressdemo.CustomView;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;


import com.prirovo.pressdemo.R;

import kotlin.ranges.RangesKt;

public final class PoopMidpointView extends View {
   private int trackColor;
   private int arc;
   private final int lowColor;
   private final int medColor;
   private final int highColor;
   private int poopScore;
   private Paint scorePaint;
   private RectF arcBounds;
   private Rect textBounds;
   private Paint trackPaint;
   private Paint textPaint;
   private float strokeWidth;
   private String label;
   private float textY;
   private int textColor;
   // The 240 degree track is split into seven equal segments.
   private final float segmentAngle;

   private final void drawScoreArc(Canvas c) {
      if(c != null) {
         // Score n fills the nth of the seven segments. For score 4 the start is 3 * 34.29 + 150 ≈
         // 252.9, so the segment spans 252.9..287.1, centred on the top at 270.
         c.drawArc(this.arcBounds, (float)(this.getArc() - 1) * this.segmentAngle + 150.0F, this.segmentAngle, false, this.scorePaint);
      }

   }

   private final void drawLabel(Canvas c) {
      this.label = String.valueOf(this.poopScore);
      // exactCenterY is negative for glyphs above the baseline, so subtracting it lowers the
      // baseline and centres the text on height / 2.
      this.textY = (float)(this.getHeight() / 2) - this.textBounds.exactCenterY();
      if(c != null) {
         c.drawText(this.label, this.arcBounds.centerX(), this.textY, this.textPaint);
      }

   }

   private final void updateBounds() {
      // Fits a square of side min(width, height), inset by the stroke width. Example, 300x200
      // view: halfSize = 100, so the bounds are 60, 10, 240, 190.
      float halfSize = RangesKt.coerceAtMost(this.getWidth() / 2, this.getHeight() / 2);
      RectF bounds = this.arcBounds;
      bounds.left = (float)(this.getWidth() / 2) - halfSize + this.strokeWidth;
      bounds.top = (float)(this.getHeight() / 2) - halfSize + this.strokeWidth;
      bounds.right = (float)(this.getWidth() / 2) + halfSize - this.strokeWidth;
      bounds.bottom = (float)(this.getHeight() / 2) + halfSize - this.strokeWidth;
      Paint paint = this.textPaint;
      String label = this.label;
      // Measures the label as it stands before drawLabel rewrites it from the score.
      paint.getTextBounds(label, 0, label.length(), this.textBounds);
   }

   private final void updatePaints() {
      Paint track = this.trackPaint;
      track.setStyle(Paint.Style.STROKE);
      track.setStrokeCap(Paint.Cap.ROUND);
      track.setAntiAlias(true);
      track.setColor(this.trackColor);
      track.setStrokeWidth(this.strokeWidth);
      Paint text = this.textPaint;
      text.setColor(this.textColor);
      // Text size follows the stroke width: 10 * 5 = 50.
      text.setTextSize(this.strokeWidth * (float)5);
      text.setTextAlign(Paint.Align.CENTER);
      Paint score = this.scorePaint;
      score.setStyle(Paint.Style.STROKE);
      score.setStrokeCap(Paint.Cap.ROUND);
      score.setAntiAlias(true);
      score.setStrokeWidth(this.strokeWidth);
      int scoreColor;
      // Score 0 uses the track colour, 3 and 5 use the medium colour and 4 uses the low colour.
      // Every other value, such as 1, 2, 6 or 7, uses the high colour.
      switch (this.getPoopScore()) {
         case 0:
            scoreColor = this.trackColor;
            break;
         case 3:
            scoreColor = this.medColor;
            break;
         case 4:
            scoreColor = this.lowColor;
            break;
         case 5:
            scoreColor = this.medColor;
            break;
         default:
            scoreColor = this.highColor;
      }

      score.setColor(scoreColor);
   }

   public final void setScore(int score) {
      // arc and poopScore are always set together here, so the segment position and the label stay
      // in step.
      this.arc = score;
      this.poopScore = score;
      this.invalidate();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      this.updatePaints();
      this.updateBounds();
      this.drawTrack(canvas);
      if(this.poopScore != 0) {
         this.drawScoreArc(canvas);
      }

      this.drawLabel(canvas);
   }

   public final int getArc() {
      return this.arc;
   }

   public final int getPoopScore() {
      return this.poopScore;
   }

   public final void setTextColor(int textColor) {
      // There is no invalidate here; the new colour is applied by updatePaints on the next draw.
      this.textColor = textColor;
   }

   public PoopMidpointView(Context ctx, AttributeSet attrs) {
      super(ctx, attrs);
      this.scorePaint = new Paint();
      this.arcBounds = new RectF();
      this.textBounds = new Rect();
      this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.strokeWidth = 10.0F;
      // Initial label that updateBounds measures before any score has been drawn.
      this.label = "4";
      this.segmentAngle = 34.285713F;
      Resources.Theme theme = this.getContext().getTheme();
      TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.PoopMidpointView, 0, 0);

      try {
         // Colours are read with getInt, with theme-independent resource colours as fallbacks.
         this.trackColor = typedArray.getInt(R.styleable.PoopMidpointView_pmv_c_trackColor, ContextCompat.getColor(this.getContext(), R.color.primaryGrey));
         this.textColor = typedArray.getInt(R.styleable.PoopMidpointView_pmv_d_textColor, ContextCompat.getColor(this.getContext(), R.color.textPrimary));
      } finally {
         this.invalidate();
      }

      this.lowColor = ContextCompat.getColor(this.getContext(), R.color.resultLow);
      this.medColor = ContextCompat.getColor(this.getContext(), R.color.resultMed);
      this.highColor = ContextCompat.getColor(this.getContext(), R.color.resultHigh);
   }

   private final void drawTrack(Canvas c) {
      if(c != null) {
         // Starts at 150 degrees and sweeps 240 degrees clockwise, ending at 30 degrees, which
         // leaves the gap at the bottom.
         c.drawArc(this.arcBounds, 150.0F, 240.0F, false, this.trackPaint);
      }

   }
}
