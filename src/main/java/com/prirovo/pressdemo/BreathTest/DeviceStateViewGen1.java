/*
 * Shows the breath indicator for devices whose ConnectedDevice.getGen2() is false. It inflates a
 * layout holding a BreathArcsView and eight dot images, four per side, and switches between the
 * arc and the dots row. updateDeviceState maps the device state to one indicator and, during
 * warm-up, fills dots through setGen1WarmUp. showBreathArc and setGen1Calculating switch straight
 * to the arc and drive it. Child views are looked up once in the constructor and kept in fields
 * that public setters may replace, so each method null-checks them before use.
 */
package com.prirovo.pressdemo.BreathTest;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovo.pressdemo.BreathArcsView;
import com.prirovo.pressdemo.R;

import app.ble.ConnectedDevice;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceStateViewGen1 extends ConstraintLayout {
    /**
     * Null when the inflated layout has no view with the matching id, or after a setter passes
     * null; every method skips a null view.
     */
    private BreathArcsView gen1BreathArc;
    private LinearLayout gen1DotsLayout;

    /**
     * Dots work in pairs by index: setGen1WarmUp gives left N and right N the same image, so after
     * each call both sides show the same count.
     */
    private ImageView gen1DotsLeft1;
    private ImageView gen1DotsLeft2;
    private ImageView gen1DotsLeft3;
    private ImageView gen1DotsLeft4;
    private ImageView gen1DotsRight1;
    private ImageView gen1DotsRight2;
    private ImageView gen1DotsRight3;
    private ImageView gen1DotsRight4;

    /**
     * Inflation constructor: it passes mask 4, so the default-arguments constructor keeps
     * attributeSet and uses defStyleAttr 0.
     */
    public DeviceStateViewGen1(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    public DeviceStateViewGen1(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        // The layout is inflated with this view as its root, so its children attach here and the
        // findViewById lookups below can reach them.
        View.inflate(context, R.layout.device_state_view_gen_1, this);
        this.gen1BreathArc = (BreathArcsView) findViewById(R.id.breath_arcs);
        this.gen1DotsLayout = (LinearLayout) findViewById(R.id.rlDots);
        this.gen1DotsLeft1 = (ImageView) findViewById(R.id.dot_left_1);
        this.gen1DotsLeft2 = (ImageView) findViewById(R.id.dot_left_2);
        this.gen1DotsLeft3 = (ImageView) findViewById(R.id.dot_left_3);
        this.gen1DotsLeft4 = (ImageView) findViewById(R.id.dot_left_4);
        this.gen1DotsRight1 = (ImageView) findViewById(R.id.dot_right_1);
        this.gen1DotsRight2 = (ImageView) findViewById(R.id.dot_right_2);
        this.gen1DotsRight3 = (ImageView) findViewById(R.id.dot_right_3);
        this.gen1DotsRight4 = (ImageView) findViewById(R.id.dot_right_4);
    }

    public final BreathArcsView getGen1BreathArc() {
        return this.gen1BreathArc;
    }

    public final LinearLayout getGen1DotsLayout() {
        return this.gen1DotsLayout;
    }

    public final ImageView getGen1DotsLeft1() {
        return this.gen1DotsLeft1;
    }

    public final ImageView getGen1DotsLeft2() {
        return this.gen1DotsLeft2;
    }

    public final ImageView getGen1DotsLeft3() {
        return this.gen1DotsLeft3;
    }

    public final ImageView getGen1DotsLeft4() {
        return this.gen1DotsLeft4;
    }

    public final ImageView getGen1DotsRight1() {
        return this.gen1DotsRight1;
    }

    public final ImageView getGen1DotsRight2() {
        return this.gen1DotsRight2;
    }

    public final ImageView getGen1DotsRight3() {
        return this.gen1DotsRight3;
    }

    public final ImageView getGen1DotsRight4() {
        return this.gen1DotsRight4;
    }

    /**
     * The setters only swap the stored reference and leave the view hierarchy unchanged; later
     * calls act on the new view.
     */
    public final void setGen1BreathArc(BreathArcsView breathArcsView) {
        this.gen1BreathArc = breathArcsView;
    }

    public final void setGen1DotsLayout(LinearLayout linearLayout) {
        this.gen1DotsLayout = linearLayout;
    }

    public final void setGen1DotsLeft1(ImageView imageView) {
        this.gen1DotsLeft1 = imageView;
    }

    public final void setGen1DotsLeft2(ImageView imageView) {
        this.gen1DotsLeft2 = imageView;
    }

    public final void setGen1DotsLeft3(ImageView imageView) {
        this.gen1DotsLeft3 = imageView;
    }

    public final void setGen1DotsLeft4(ImageView imageView) {
        this.gen1DotsLeft4 = imageView;
    }

    public final void setGen1DotsRight1(ImageView imageView) {
        this.gen1DotsRight1 = imageView;
    }

    public final void setGen1DotsRight2(ImageView imageView) {
        this.gen1DotsRight2 = imageView;
    }

    public final void setGen1DotsRight3(ImageView imageView) {
        this.gen1DotsRight3 = imageView;
    }

    public final void setGen1DotsRight4(ImageView imageView) {
        this.gen1DotsRight4 = imageView;
    }

    /**
     * Shows the arc, hides the dots row, then starts the arc's animation. The WarmedUp branch of
     * updateDeviceState does not start it.
     */
    public final void showBreathArc() {
        BreathArcsView breathArcsView = this.gen1BreathArc;
        if (breathArcsView != null) {
            breathArcsView.setVisibility(View.VISIBLE);
        }
        LinearLayout linearLayout = this.gen1DotsLayout;
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
        BreathArcsView animatedArc = this.gen1BreathArc;
        if (animatedArc != null) {
            animatedArc.startAnimation();
        }
    }

    /**
     * Switches visibility the same way as showBreathArc, but hands progress to the arc instead of
     * starting its animation.
     */
    public final void setGen1Calculating(float progress) {
        BreathArcsView breathArcsView = this.gen1BreathArc;
        if (breathArcsView != null) {
            breathArcsView.setVisibility(View.VISIBLE);
        }
        LinearLayout linearLayout = this.gen1DotsLayout;
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
        BreathArcsView progressArc = this.gen1BreathArc;
        if (progressArc != null) {
            progressArc.setProgress(progress);
        }
    }

    /**
     * Fills the first step dots on each side and empties the rest. For example, step 2 fills
     * left1, right1, left2 and right2 and empties positions 3 and 4. Step 0 or below empties all
     * eight; step 4 or above fills all eight.
     */
    public final void setGen1WarmUp(int step) {
        ImageView dotLeft1 = this.gen1DotsLeft1;
        int fullDot = R.drawable.ic_dot_full_blue;
        if (dotLeft1 != null) {
            dotLeft1.setImageResource(step >= 1 ? R.drawable.ic_dot_full_blue : R.drawable.ic_dot_empty);
        }
        ImageView dotRight1 = this.gen1DotsRight1;
        if (dotRight1 != null) {
            dotRight1.setImageResource(step >= 1 ? R.drawable.ic_dot_full_blue : R.drawable.ic_dot_empty);
        }
        ImageView dotLeft2 = this.gen1DotsLeft2;
        if (dotLeft2 != null) {
            dotLeft2.setImageResource(step >= 2 ? R.drawable.ic_dot_full_blue : R.drawable.ic_dot_empty);
        }
        ImageView dotRight2 = this.gen1DotsRight2;
        if (dotRight2 != null) {
            dotRight2.setImageResource(step >= 2 ? R.drawable.ic_dot_full_blue : R.drawable.ic_dot_empty);
        }
        ImageView dotLeft3 = this.gen1DotsLeft3;
        if (dotLeft3 != null) {
            dotLeft3.setImageResource(step >= 3 ? R.drawable.ic_dot_full_blue : R.drawable.ic_dot_empty);
        }
        ImageView dotRight3 = this.gen1DotsRight3;
        if (dotRight3 != null) {
            dotRight3.setImageResource(step >= 3 ? R.drawable.ic_dot_full_blue : R.drawable.ic_dot_empty);
        }
        ImageView dotLeft4 = this.gen1DotsLeft4;
        if (dotLeft4 != null) {
            dotLeft4.setImageResource(step >= 4 ? R.drawable.ic_dot_full_blue : R.drawable.ic_dot_empty);
        }
        ImageView dotRight4 = this.gen1DotsRight4;
        if (dotRight4 != null) {
            // The condition is inverted but gives the same result as the other dots: full only
            // from step 4 up.
            dotRight4.setImageResource(step < 4 ? R.drawable.ic_dot_empty : fullDot);
        }
    }

    /**
     * Default-arguments constructor: mask bit 2 replaces attributeSet with null and bit 4 replaces
     * defStyleAttr with 0. For example, mask 4 from the two-argument constructor keeps
     * attributeSet and uses style 0.
     */
    public DeviceStateViewGen1(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    /**
     * Logs state and warm-up step first, printing null for both when there is no device, then
     * picks which indicator is visible.
     */
    public final void updateDeviceState(ConnectedDevice connectedDevice) {
        StringBuilder sb = new StringBuilder();
        sb.append("Updating device state ");
        // Stays null only when connectedDevice is null, because the non-null branch always assigns
        // it; the final hide block depends on this.
        Integer updateLogged = null;
        sb.append(connectedDevice == null ? null : connectedDevice.getState());
        sb.append(", warmup: ");
        sb.append(connectedDevice == null ? null : connectedDevice.getWarmUpStep());
        Log.d("DeviceStateViewGen1", sb.toString());
        if (connectedDevice != null) {
            // Devices reporting getGen2() true skip every visibility change here but still get the
            // "Updated to" log.
            if (!connectedDevice.getGen2()) {
                ConnectedDevice.DeviceState state = connectedDevice.getState();
                if (state != ConnectedDevice.DeviceState.WarmingUp) {
                    // WarmedUp shows the arc and hides the dots, without calling startAnimation.
                    if (state == ConnectedDevice.DeviceState.WarmedUp) {
                        View gen1BreathArc = getGen1BreathArc();
                        if (gen1BreathArc != null) {
                            gen1BreathArc.setVisibility(View.VISIBLE);
                        }
                        View gen1DotsLayout = getGen1DotsLayout();
                        if (gen1DotsLayout != null) {
                            gen1DotsLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // Any other state hides both indicators.
                        View gen1BreathArc = getGen1BreathArc();
                        if (gen1BreathArc != null) {
                            gen1BreathArc.setVisibility(View.GONE);
                        }
                        View gen1DotsLayout = getGen1DotsLayout();
                        if (gen1DotsLayout != null) {
                            gen1DotsLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // WarmingUp shows the dots instead of the arc. Dot images change only when a
                    // step is reported, so a null step keeps the previous fill.
                    View gen1BreathArc = getGen1BreathArc();
                    if (gen1BreathArc != null) {
                        gen1BreathArc.setVisibility(View.GONE);
                    }
                    View gen1DotsLayout = getGen1DotsLayout();
                    if (gen1DotsLayout != null) {
                        gen1DotsLayout.setVisibility(View.VISIBLE);
                    }
                    Integer warmUpStep = connectedDevice.getWarmUpStep();
                    if (warmUpStep != null) {
                        setGen1WarmUp(warmUpStep.intValue());
                    }
                }
            }
            // Log.d returns an int, so boxing it makes updateLogged non-null for every non-null
            // device and skips the hide block.
            updateLogged = Integer.valueOf(Log.d("DeviceStateViewGen1", Intrinsics.stringPlus("Updated to ", connectedDevice.getState())));
        }
        // No device: hide both indicators
        if (updateLogged == null) {
            View gen1DotsLayout = getGen1DotsLayout();
            if (gen1DotsLayout != null) {
                gen1DotsLayout.setVisibility(View.GONE);
            }
            View gen1BreathArc = getGen1BreathArc();
            if (gen1BreathArc != null) {
                gen1BreathArc.setVisibility(View.GONE);
            }
        }
    }
}
