/*
 * A toggle drawn as a rounded rectangle whose corner radius is half the shorter side. It is filled
 * with the checked or unchecked colour, outlined with a stroke, and can show centred text. Clicks
 * go through an internal ClickDelegate that is registered in the constructor. The overridden
 * setOnClickListener only stores the caller's listener in that delegate, so toggling always
 * happens before the caller is notified. Text styling depends on hasCustomTextColor, which is set
 * when the stroke colour attribute is not white.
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

import androidx.core.content.res.ResourcesCompat;


import com.prirovo.pressdemo.R;

public class RoundCheckView extends View {
   private boolean checked;
   private final Paint uncheckedFill;
   private Paint checkedFill;
   private Paint strokePaint;
   private Paint checkedTextPaint;
   private final Paint textPaint;
   private Paint iconStrokePaint;
   /**
    * Initialised with the field so it already exists when the constructor registers it.
    */
   private final RoundCheckView.ClickDelegate clickDelegate = new RoundCheckView.ClickDelegate();
   private boolean hasCustomTextColor;
   private String text;

   public RoundCheckView(Context context, AttributeSet attrs) {
      super(context, attrs);

      TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundCheckView, 0, 0);
      int strokeColor;
      int checkedColor;
      int uncheckedColor;

      try {
         this.checked = typedArray.getBoolean(R.styleable.RoundCheckView_rcv_a_checked,false);
         this.text = typedArray.getString(R.styleable.RoundCheckView_rcv_d_text);
         strokeColor = typedArray.getColor(R.styleable.RoundCheckView_rcv_c_strokeColor, this.getResources().getColor(R.color.white));
         checkedColor = typedArray.getColor(R.styleable.RoundCheckView_rcv_b_checkedColor, this.getResources().getColor(R.color.white));
         uncheckedColor = typedArray.getColor(R.styleable.RoundCheckView_rcv_e_uncheckedColor, this.getResources().getColor(R.color.colorPrimaryNight));
         // This is the only place the flag is set; a non-white stroke switches text to the fixed
         // checked and unchecked text paints.
         if(strokeColor != this.getResources().getColor(R.color.white)) {
            this.hasCustomTextColor = true;
         }
      } finally {
         // Recycled in finally, so every colour is copied into locals before the array is
         // released.
         typedArray.recycle();
      }

      this.checkedFill = this.createPaint(checkedColor, Paint.Style.FILL);
      this.uncheckedFill = this.createPaint(uncheckedColor, Paint.Style.FILL);
      this.strokePaint = this.createPaint(strokeColor, Paint.Style.STROKE);
      this.checkedTextPaint = this.createPaint(this.getResources().getColor(R.color.white), Paint.Style.FILL);
      this.textPaint = this.createPaint(this.getResources().getColor(R.color.textPrimary), Paint.Style.FILL);
      this.iconStrokePaint = this.createPaint(this.getResources().getColor(R.color.iconGrey), Paint.Style.STROKE);
      // Calls super directly because the overridden setOnClickListener would only store the
      // delegate inside itself.
      super.setOnClickListener(this.clickDelegate);
   }

   private Paint createPaint(int color, Paint.Style style) {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(style);
      paint.setColor(color);
      return paint;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      int viewHeight = this.getHeight();
      int viewWidth = this.getWidth();
      // Example, 200x80 view: radius = 40, which makes the short ends semicircles, and stroke
      // thickness = 200 * 0.01 = 2.
      float circleRadius = (float)Math.min(viewHeight, viewWidth) / 2.0F;
      float strokeThickness = (float)Math.max(viewHeight, viewWidth) * 0.01F;
      if(this.checked == true) {
         canvas.drawRoundRect(new RectF(0.0F, 0.0F, viewWidth, viewHeight), circleRadius, circleRadius, this.checkedFill);
      } else {
         canvas.drawRoundRect(new RectF(0.0F, 0.0F, viewWidth, viewHeight), circleRadius, circleRadius, this.uncheckedFill);
      }

      // Insetting by half the stroke keeps the whole border line inside the view.
      float inset = strokeThickness / 2.0F;
      RectF borderRect = new RectF(inset, inset, viewWidth - inset, viewHeight - inset);
      Paint border = this.strokePaint;
      border.setStrokeWidth(strokeThickness);
      canvas.drawRoundRect(borderRect, circleRadius, circleRadius, border);
      if(this.text != null) {
         // Text takes the opposite state's fill colour: unchecked colour when checked, checked
         // colour otherwise.
         Paint labelPaint = new Paint(this.checked ? this.uncheckedFill : this.checkedFill);
         labelPaint.setTextSize(0.3F * viewHeight);
         labelPaint.setTextAlign(Paint.Align.CENTER);
         if(this.hasCustomTextColor) {
            // This paint replaces the one above, dropping its left default alignment and size; the
            // text is therefore centred by hand when drawn.
            labelPaint = new Paint(this.checked ? this.checkedTextPaint : this.textPaint);
            labelPaint.setTextSize(0.4F * viewHeight);
         }

         try {
            // The font is looked up on every draw; if it is not found, the default typeface stays.
            labelPaint.setTypeface(ResourcesCompat.getFont(this.getContext(), R.font.roboto_bold));
         } catch (Resources.NotFoundException ignored) {
            // Keep the default typeface.
         }

         if(this.hasCustomTextColor) {
            Rect clipBounds = canvas.getClipBounds();
            labelPaint.getTextBounds(this.text, 0, this.text.length(), clipBounds);
            int width = this.getWidth();
            // With the default left alignment, x is set to half the leftover width. Example: 200
            // wide, text 60 wide gives x = 70.
            float textX = (width - labelPaint.measureText(this.text)) / 2.0F ;
            // The baseline sits at 60% of the height in both branches.
            canvas.drawText(this.text, textX, this.getHeight() * 0.6F, labelPaint);
         } else {
            canvas.drawText(this.text, this.getWidth() / 2.0F, this.getHeight() * 0.6F, labelPaint);
         }
      }

      super.onDraw(canvas);
   }

   public void setChecked(boolean checked) {
      // Only redraws; the click listener is not called for programmatic changes.
      this.checked = checked;
      this.invalidate();
   }

   public void setCheckedColor(int color) {
      // Only the checked fill can be replaced; uncheckedFill is final.
      this.checkedFill = this.createPaint(color, Paint.Style.FILL);
      this.invalidate();
   }

   public void setText(String text) {
      this.text = text;
      this.invalidate();
   }

   public boolean isChecked() {
      return this.checked;
   }

   @Override
   public void setOnClickListener(OnClickListener l) {
      this.clickDelegate.setListener(l);
   }

   // Toggles the checked state before passing the click on to the external listener.
   private class ClickDelegate implements OnClickListener {
      OnClickListener listener;

      @Override
      public void onClick(View v) {
         // Toggled before the listener runs, so isChecked inside the listener already returns the
         // new state.
         RoundCheckView.this.checked = !RoundCheckView.this.checked;
         if(this.listener != null) {
            this.listener.onClick(v);
         }

         RoundCheckView.this.invalidate();
      }

      public void setListener(OnClickListener listener) {
         this.listener = listener;
      }
   }
}
