/*
 * Draws a circular progress indicator: a thin outline circle, a filled inner disc and a thick
 * round-capped arc, all centred in the drawable's bounds. In determinate mode the arc starts at
 * the top and sweeps clockwise in proportion to the progress fraction. In indeterminate mode it is
 * a fixed quarter arc whose start angle the caller advances. Instances come only from
 * ProgressRingBuilder, and one Paint is reconfigured for each shape in turn.
 */
package com.tellalin.sdk.userinterface.view.icons;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class ProgressRingDrawable extends Drawable {
  private final Paint paint;
  private final int strokeWidth;
  private final RectF arcBounds;
  private float sweepAngle = 0F;
  private int ringColor;
  private int arcColor;
  private float innerRatio;
  private boolean indeterminate;
  private int fillColor;

  private ProgressRingDrawable(int strokeWidth, float innerRatio, int ringColor, int arcColor, int fillColor) {
    this.ringColor = ringColor;
    this.arcColor = arcColor;
    this.fillColor = fillColor;
    paint = new Paint();
    paint.setAntiAlias(true);
    this.strokeWidth = strokeWidth;
    arcBounds = new RectF();
    this.innerRatio = innerRatio;
    this.indeterminate = false;
  }

  /**
   * @param sweepAngle progress fraction, or the arc's start angle when indeterminate
   */
  public void setProgress(float sweepAngle) {
    // Determinate values are fractions mapped to degrees, so 0.25 becomes 90F; indeterminate
    // values are stored unchanged as the start angle. Either way the drawable invalidates itself
    // to redraw.
    if (indeterminate) {
      this.sweepAngle = sweepAngle;
    } else {
      this.sweepAngle = 360F * sweepAngle;
    }
    invalidateSelf();
  }

  /**
   * Neither redraws nor converts the stored angle, so the new mode appears with the next
   * setProgress call.
   */
  public void setIndeterminate(boolean indeterminate) {
    this.indeterminate = indeterminate;
  }

  @Override
  public void draw(@NonNull Canvas canvas) {
    Rect contentRect = getBounds();

    // Both halves use integer division before conversion to float. For example, bounds of 100 by
    // 80 with strokeWidth 10 give radius 40 - 5 = 35, innerRadius 26.25, leftOffset 15 and
    // topOffset 5.
    float radius = Math.min(contentRect.height(), contentRect.width()) / 2
            - strokeWidth / 2;
    float innerRadius = innerRatio * radius;
    float leftOffset = (contentRect.width() - radius * 2) / 2;
    float topOffset = (contentRect.height() - radius * 2) / 2;

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1);
    paint.setColor(ringColor);
    canvas.drawCircle(contentRect.centerX(), contentRect.centerY(),
            radius, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fillColor);
    canvas.drawCircle(contentRect.centerX(), contentRect.centerY(),
            innerRadius, paint);

    int offset = strokeWidth / 2;
    paint.setColor(arcColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    paint.setStrokeCap(Paint.Cap.ROUND);

    // Insetting by half the stroke keeps the thick arc inside the outline circle. With the numbers
    // above, the arc box runs from 20,10 to 80,70, centred at 50,40 with a 30-pixel centreline
    // radius, so the 10-pixel stroke reaches out to radius 35.
    arcBounds.set(leftOffset + offset, topOffset + offset, leftOffset + radius * 2 - offset, topOffset + radius * 2 - offset);
    // Sweep the progress on top of it
    
    if (indeterminate) {
      canvas.drawArc(arcBounds, sweepAngle, 90F, false, paint);
    } else {
      // Angle 270 is the top of the circle because canvas angles run clockwise from three o'clock.
      canvas.drawArc(arcBounds, 270F, sweepAngle, false, paint);
    }
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
  }

  public static class ProgressRingBuilder {
    float innerRatio;
    int strokeWidth;
    int ringColor;
    int arcColor;
    int fillColor;

    public ProgressRingBuilder() {
      // innerRatio has no setter, so every ring uses 0.75; a stroke width or colour left unset
      // stays 0.
      this.innerRatio = 0.75F;
    }

    public ProgressRingBuilder setStrokeWidth(int width) {
      this.strokeWidth = width;
      return this;
    }

    public ProgressRingDrawable build() {
      return new ProgressRingDrawable(strokeWidth, innerRatio, ringColor, arcColor, fillColor);
    }

    public ProgressRingBuilder setRingColor(int ringColor) {
      this.ringColor = ringColor;
      return this;
    }

    public ProgressRingBuilder setArcColor(int arcColor) {
      this.arcColor = arcColor;
      return this;
    }

    public ProgressRingBuilder setFillColor(int fillColor) {
      this.fillColor = fillColor;
      return this;
    }
  }
}
