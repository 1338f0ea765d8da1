/*
 * Drives the breath-test screen's text and indicator views from the connected device's state, with
 * separate wording for second-generation and first-generation devices. The host passes each new
 * ConnectedDevice to setDeviceState. That method hands it to both device-state views, stores its
 * state and rebuilds the texts in updateStateUi. When no branch claims the state, including when
 * there is no session, updateStateUi shows a connecting message chosen from the stored device
 * record, and for a gen-2 device it schedules a longer hint on a main-thread handler three seconds
 * later. onViewCreated must run before the rest: it binds every view field, reads the generation
 * and practice flags from the activity, and then applies the current session; onDestroy drops any
 * queued hint and cancels the gen-2 view's timer.
 */
package com.prirovo.pressdemo.BreathTest;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ble.ConnectedDevice;
import app.database.DeviceTable;
import app.dialogs.CondensationWarningDialog;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.BreathArcsView;
import com.prirovo.pressdemo.DataTypes.Device;
import com.prirovo.pressdemo.DataTypes.Test;
import com.prirovo.pressdemo.R;

import java.util.Timer;

import kotlin.NoWhenBranchMatchedException;

/**
 * Each view field starts null and is filled in onViewCreated. Every method that touches a view
 * checks its field for null first, so calls made before the view exists, or with a layout that
 * lacks an id, skip that view instead of failing on it.
 */
public final class BreathTestFragment extends Fragment {
    /**
     * Heading and instruction lines at the top of the screen; updateStateUi rewrites their text
     * and toggles the body's visibility for each device state.
     */
    private TextView topTitleView;
    private TextView topBodyView;
    private ImageView topImageView;

    /**
     * Secondary title and body used for waiting messages (warming up, idle and the connecting
     * fallback); they are hidden in the states where the test itself is running.
     */
    private TextView midTitleView;
    private TextView midBodyView;

    /**
     * Made visible and given a click listener by showCondensationPrompt; no other method here
     * changes it.
     */
    private ImageView humidityIndicator;

    /**
     * Only one of the two device views is made visible in onViewCreated, chosen by isAire2, but
     * setDeviceState feeds every connection update to both of them.
     */
    private DeviceStateViewGen1 deviceStateGen1;
    private DeviceStateViewGen2 deviceStateGen2;
    /**
     * Last state read from the session. It is null when there is no session, and updateStateUi
     * then skips both switches and shows the connecting UI.
     */
    private ConnectedDevice.DeviceState deviceState;

    //if isAire2 is true show aire2 UI else show aire1 UI
    private boolean isAire2 = false;

    /**
     * Hidden at the start of every updateStateUi call and shown again only in the gen-1 Breathing
     * state of a non-practice test.
     */
    private TextView cancelButton;

    /**
     * Posts delayedConnecting on the main looper so the runnable can touch views.
     * connectingPending keeps at most one post queued, so repeated connecting updates do not
     * restart the three-second wait.
     */
    private final Handler connectingHandler = new Handler(Looper.getMainLooper());
    private boolean connectingPending = false;
    /**
     * Clears the pending flag before updating the views, so a later connecting update can schedule
     * a fresh post once this one has run.
     */
    private final Runnable delayedConnecting = () -> {
        connectingPending = false;
        showDelayedConnecting(BreathTestFragment.this);
    };

    /**
     * Passing the layout id to the Fragment constructor lets the base class inflate it, so
     * onViewCreated receives a view containing the ids looked up there.
     */
    public BreathTestFragment() {
        super(R.layout.fragment_new_breath_test);
    }



    /**
     * Stores false under the condensation preference key first, then opens the condensation
     * warning dialog with the storage warning type. apply writes the change asynchronously, so
     * opening the dialog does not wait for the write to finish.
     */
    private static final void onCondensationClick(BreathTestFragment fragment, View v) {
        PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit().putBoolean("Should show condensation dialog", false).apply();
        AppUtils.showDialog((AppCompatActivity)fragment.getActivity(), CondensationWarningDialog.newInstance(CondensationWarningDialog.WarningType.storage));
    }

    /**
     * Can be called repeatedly: each call makes the indicator visible and sets a new click
     * listener that replaces the previous one. Nothing happens while the indicator is unbound.
     */
    public final void showCondensationPrompt() {
        ImageView imageView;
        ImageView humidityIndicator2 = this.humidityIndicator;
        if (humidityIndicator2 != null) {
            humidityIndicator2.setVisibility(View.VISIBLE);
        }
        ImageView humidityIndicator3 = this.humidityIndicator;
        if (humidityIndicator3 != null && (imageView = humidityIndicator3) != null) {
            imageView.setOnClickListener(v -> onCondensationClick(BreathTestFragment.this, v));
        }
    }


    /**
     * Hands cancellation to the host activity. If the fragment is detached or hosted by another
     * activity type, getBreathActivity returns null and the tap is ignored.
     */
    private static final void onCancelClick(BreathTestFragment fragment, View v) {
        BreathActivity breathActivity = fragment.getBreathActivity();
        if (breathActivity != null) {
            breathActivity.cancelBreathTest();
        }
    }



    public final TextView getTopBodyView() {
        return this.topBodyView;
    }

    public final TextView getTopTitleView() {
        return this.topTitleView;
    }

    public final boolean isAire2() {
        return this.isAire2;
    }
    /**
     * Sets the practice flag directly on the gen-1 breath arc. The call has no effect when the
     * gen-1 view or its arc is missing.
     */
    public final void setBreathArcFlag(boolean practiceBreath) {
        DeviceStateViewGen1 deviceStateViewGen1 = this.deviceStateGen1;
        BreathArcsView breathArcsView = deviceStateViewGen1 == null ? null : deviceStateViewGen1.getGen1BreathArc();
        if (breathArcsView != null) {
            breathArcsView.practiceBreath = practiceBreath;
        }
    }

    /**
     * The flag is read when onViewCreated picks the illustration and visible device view, and on
     * every updateStateUi. Changing it later switches the wording but not which device view or
     * illustration is shown.
     */
    public final void setAire2(boolean isAire2) {
        this.isAire2 = isAire2;
    }

    /**
     * Runs three seconds after a gen-2 connecting screen was shown, unless a handled state or
     * onDestroy removed the post first. It replaces the mid body with a double-tap wake hint and
     * starts the gen-2 button pulse.
     */
    private static final void showDelayedConnecting(BreathTestFragment fragment) {
        TextView breathBodyTextView = fragment.midBodyView;
        if (breathBodyTextView != null){
            breathBodyTextView.setText("Connection in progress.\nIf no lights are visible, double tap the button to turn the device on.");
        }
        DeviceStateViewGen2 deviceStateViewGen2 = fragment.deviceStateGen2;
        if (deviceStateViewGen2 != null){
            deviceStateViewGen2.startButtonPulse();
        }
    }

    /**
     * Updates the UI for the current device state, depending on whether it's a gen 1 or gen 2 device.
     */

    public final void updateStateUi() {
        // Cases that set stateHandled keep the texts they wrote. A state left unhandled falls
        // through to the connecting block at the end, which overwrites the top title, the mid
        // title and the mid body.
        DeviceStateViewGen1 deviceStateViewGen1;
        TextView breathBodyTextView2;
        // Stays false when no state was shown, so the connecting UI is shown instead
        boolean stateHandled = false;
        ConnectedDevice.DeviceState state;
        Test selectedTest;
        DeviceTable deviceTable;
        TextView breathMidBodyView;

        // Hiding the cancel button here means no case has to hide it itself; only the gen-1
        // non-practice Breathing case turns it back on.
        View view = this.cancelButton;
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        state = this.deviceState;
        if (state != null) {
            // Gen-2 branch. Every listed case sets the top title. WarmedUp, WaitingForTrigger,
            // Countdown, Breathing and both score states also show the top body with instructions
            // and hide both mid views. Off, Cancelled, WarmingUp and Idle hide the top body
            // instead.
            if (this.isAire2) {
                switch (state) {
                    case WarmedUp: {

                        TextView breathTopTitle = this.topTitleView;
                        if (breathTopTitle != null){
                            breathTopTitle.setText(R.string.breath_test_title_ready);
                        }

                        TextView breathTopBodyView = this.topBodyView;
                        if (breathTopBodyView != null){
                            breathTopBodyView.setText(R.string.breath_test_instructions_gen2_p1);
                        }

                        View tv_breath_topbody = this.topBodyView;
                        if (tv_breath_topbody != null){
                            tv_breath_topbody.setVisibility(View.VISIBLE);
                        }


                        TextView breathMidTitle = this.midTitleView;
                        if (breathMidTitle != null){
                            breathMidTitle.setVisibility(View.GONE);
                        }
                        View tv_breath_midBody = this.midBodyView;
                        if (tv_breath_midBody != null){
                            tv_breath_midBody.setVisibility(View.GONE);
                        }

                        stateHandled = true;

                        break;
                    }
                    // WaitingForTrigger uses the same p3 instruction string as Breathing, so on
                    // gen 2 only the title differs between waiting for the breath and breathing.
                    case WaitingForTrigger: {
                        TextView breathTopTitle3 = this.topTitleView;
                        if (breathTopTitle3 != null){
                            breathTopTitle3.setText(R.string.breath_test_title_exhale);
                        }


                        TextView breathTopBodyView3  = this.topBodyView;
                        if (breathTopBodyView3 != null){
                            breathTopBodyView3.setText(R.string.breath_test_instructions_gen2_p3);
                        }

                        View tv_breath_topbody3 = this.topBodyView;
                        if (tv_breath_topbody3 != null){
                            tv_breath_topbody3.setVisibility(View.VISIBLE);
                        }


                        TextView breathMidTitleView3 = this.midTitleView;
                        if (breathMidTitleView3 != null){
                            breathMidTitleView3.setVisibility(View.GONE);
                        }


                        View tv_breath_midbody3 = this.midBodyView;
                        if (tv_breath_midbody3 != null){
                            tv_breath_midbody3.setVisibility(View.GONE);
                        }

                        stateHandled = true;

                        break;
                    }
                    // Countdown pairs the hold-breath title with the p2 instructions, keeping the
                    // same visibility layout as the other active states.
                    case Countdown: {
                        TextView breathTopTitle5 = this.topTitleView;
                        if (breathTopTitle5 != null){
                            breathTopTitle5.setText(R.string.breath_test_title_hold_breath);
                        }

                        TextView breathBodyView5 = this.topBodyView;
                        if (breathBodyView5 != null){
                            breathBodyView5.setText(R.string.breath_test_instructions_gen2_p2);
                        }

                        View tv_breath_topbody5 = this.topBodyView;
                        if (tv_breath_topbody5 != null){
                            tv_breath_topbody5.setVisibility(View.VISIBLE);
                        }


                        TextView breathMidTitle6 = this.midTitleView;
                        if (breathMidTitle6 != null){
                            breathMidTitle6.setVisibility(View.GONE);
                        }

                        View tv_breath_midbody5 = this.midBodyView;
                        if (tv_breath_midbody5 != null){
                            tv_breath_midbody5.setVisibility(View.GONE);
                        }

                        stateHandled = true;

                        break;
                    }
                    case Breathing: {
                        TextView breathTopTitle7 = this.topTitleView;
                        if (breathTopTitle7 != null){
                            breathTopTitle7.setText(R.string.breath_test_title_mid_breath);
                        }


                        TextView breathBodyTextView7 = this.topBodyView;
                        if (breathBodyTextView7 != null){
                            breathBodyTextView7.setText(R.string.breath_test_instructions_gen2_p3);
                        }


                        View tv_breath_topbody7 = this.topBodyView;
                        if (tv_breath_topbody7 != null){
                            tv_breath_topbody7.setVisibility(View.VISIBLE);
                        }


                        TextView breathMidTitle7 = this.midTitleView;
                        if (breathMidTitle7 != null){
                            breathMidTitle7.setVisibility(View.GONE);
                        }
                        View tv_breath_midbody7 = this.midBodyView;
                        if (tv_breath_midbody7 != null){
                            tv_breath_midbody7.setVisibility(View.GONE);
                        }


                        stateHandled = true;
                        break;
                    }
                    // The wait for the score and its display share one post-test screen on gen 2;
                    // the gen-2 device view handles anything score-specific.
                    case DisplayFScore:
                    case WaitingForFScore: {
                        TextView breathTopTitle1 = this.topTitleView;
                        if (breathTopTitle1 != null){
                            breathTopTitle1.setText(R.string.breath_test_title_post_breath_test);
                        }


                        TextView breathBodyView = this.topBodyView;
                        if (breathBodyView != null){
                            breathBodyView.setText(R.string.breath_test_subtitle_post_breath_test_gen_2);
                        }


                        View tv_breath_TopBody1 = this.topBodyView;
                        if (tv_breath_TopBody1 != null){
                            tv_breath_TopBody1.setVisibility(View.VISIBLE);
                        }


                        TextView breathMidTitle1 = this.midTitleView;
                        if (breathMidTitle1 != null){
                            breathMidTitle1.setVisibility(View.GONE);
                        }
                        View tv_breath_midbody1 = this.midBodyView;
                        if (tv_breath_midbody1 != null){
                            tv_breath_midbody1.setVisibility(View.GONE);
                        }

                        stateHandled = true;

                        break;
                    }
                    // Off and Cancelled use literal strings rather than resources and leave only
                    // the top title visible, hiding the top body and both mid views.
                    case Off: {
                        TextView breathTopTitle2 = this.topTitleView;
                        if (breathTopTitle2 != null){
                            breathTopTitle2.setText("Device turning on");
                        }

                        View tv_breath_topbody2  = this.topBodyView;
                        if (tv_breath_topbody2 != null){
                            tv_breath_topbody2.setVisibility(View.GONE);
                        }


                        TextView breathMidTitle2 = this.midTitleView;
                        if (breathMidTitle2 != null){

                            breathMidTitle2.setVisibility(View.GONE);
                        }
                        View tv_breath_midbody2  = this.midBodyView;
                        if (tv_breath_midbody2 != null){

                            tv_breath_midbody2.setVisibility(View.GONE);
                        }

                        stateHandled = true;

                        break;
                    }
                    case Cancelled: {

                        TextView breathTopTitle3 = this.topTitleView;
                        if (breathTopTitle3 != null){
                            breathTopTitle3.setText("Cancelled");

                        }
                        View  tv_breath_topbody3 = this.topBodyView;
                        if (tv_breath_topbody3 != null){
                            tv_breath_topbody3.setVisibility(View.GONE);
                        }


                        TextView breathMidTitle3 = this.midTitleView;
                        if (breathMidTitle3 != null){
                            breathMidTitle3.setVisibility(View.GONE);
                        }
                        View tv_breath_midbody3 = this.midBodyView;
                        if (tv_breath_midbody3 != null){
                            tv_breath_midbody3.setVisibility(View.GONE);
                        }


                        stateHandled = true;

                        break;
                    }
                    // Warming up moves the message into the mid title and body, which are both
                    // made visible, and hides the top body.
                    case WarmingUp: {
                        TextView breathTopTextView4 = this.topTitleView;
                        if (breathTopTextView4 != null){
                            breathTopTextView4.setText(R.string.breath_test_title_warming_up);
                        }

                        TextView breathTopBodyView5 = this.topBodyView;
                        if (breathTopBodyView5 != null){
                            breathTopBodyView5.setVisibility(View.GONE);
                        }
                        TextView breathMidTitle5 = this.midTitleView;
                        if (breathMidTitle5 != null){
                            breathMidTitle5.setText(R.string.breath_activity_overlay_please_wait);
                        }

                        TextView breathMidBody5 = this.midBodyView;
                        if (breathMidBody5 != null){
                            breathMidBody5.setText(R.string.breath_activity_overlay_warming_up);
                        }

                        View breathMidTitleView5 = this.midTitleView;
                        if (breathMidTitleView5 != null){
                            breathMidTitleView5.setVisibility(View.VISIBLE);
                        }
                        View breathmidBody5 = this.midBodyView;
                        if (breathmidBody5 != null){
                            breathmidBody5.setVisibility(View.VISIBLE);
                        }

                        stateHandled = true;

                        break;
                    }
                    // Idle hides the mid title but shows the mid body with a wake-up hint, so only
                    // the top title and that hint remain on screen.
                    case Idle: {
                        TextView breathTopTitle4 = this.topTitleView;
                        if (breathTopTitle4 != null){
                            breathTopTitle4.setText("Device idling");
                        }
                        View tv_breath_topbody4  = this.topBodyView;
                        if (tv_breath_topbody4 != null){

                            tv_breath_topbody4.setVisibility(View.GONE);
                        }


                        TextView breathMidTitle4 = this.midTitleView;
                        if (breathMidTitle4 != null){

                            breathMidTitle4.setVisibility(View.GONE);
                        }


                        TextView breathMidBody4 = this.midBodyView;
                        if (breathMidBody4 != null){
                            breathMidBody4.setText("Double tap the button to wake device up.");
                        }

                        View tv_breath_mid4 = this.midBodyView;
                        if (tv_breath_mid4 != null){
                            tv_breath_mid4.setVisibility(View.VISIBLE);
                        }

                        stateHandled = true;

                        break;
                    }
                    // Any state without a case above throws here. A device state added later must
                    // be given a gen-2 case before it can reach this screen on a gen-2 device.
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            } else {
                // Gen-1 branch. WarmedUp, Breathing and WaitingForFScore pick titles or subtitles
                // by the activity's practice flag. WarmingUp changes the views without it, and any
                // other state is treated as handled without touching the texts.
                switch (state) {

                    // Same warming-up layout as gen 2: the top body is hidden, and the please-wait
                    // title and warming-up text appear in the now-visible mid views.
                    case WarmingUp: {
                        TextView tv_breath_topTitle = this.topTitleView;
                        if (tv_breath_topTitle != null){
                            tv_breath_topTitle.setText(R.string.breath_test_title_warming_up);
                        }

                        View tv_breath_topbody = this.topBodyView;
                        if (tv_breath_topbody != null){
                            tv_breath_topbody.setVisibility(View.GONE);
                        }

                        TextView tv_breath_midTitle = this.midTitleView;
                        if (tv_breath_midTitle != null){
                            tv_breath_midTitle.setText(R.string.breath_activity_overlay_please_wait);
                        }

                        TextView breathMidBodyViewtv = this.midBodyView;
                        if (breathMidBodyViewtv != null){
                            breathMidBodyViewtv.setText(R.string.breath_activity_overlay_warming_up);
                        }


                        TextView breathMidTitleViewtv2 = this.midTitleView;
                        if (breathMidTitleViewtv2 != null){
                            breathMidTitleViewtv2.setVisibility(View.VISIBLE);
                        }

                        View tv_breath_midbody2 = this.midBodyView;
                        if (tv_breath_midbody2 != null){
                            tv_breath_midbody2.setVisibility(View.VISIBLE);
                        }


                        stateHandled = true;

                        break;
                    }
                    case WarmedUp:
                    {
                        // Practice runs get the practice-breath ready title. A missing host
                        // activity counts as a real test and gets the normal ready title.
                        BreathActivity breathActivity2 = this.getBreathActivity();
                        if (breathActivity2 != null && breathActivity2.isPractice()) {

                            TextView breathTopTitle2 = this.topTitleView;
                            if (breathTopTitle2 != null){
                                breathTopTitle2.setText(R.string.breath_test_title_ready_pb);
                            }
                        }
                        else {
                            TextView breathTopTitle2 = this.topTitleView;
                            if (breathTopTitle2 != null){
                                breathTopTitle2.setText(R.string.breath_test_title_ready);
                            }


                        }

                        TextView tv_breath_topbody2 = this.topBodyView;
                        if (tv_breath_topbody2 != null){
                            tv_breath_topbody2.setText(R.string.breath_test_instructions_gen1);
                        }


                        View tv_breath_topbody3 = this.topBodyView;
                        if (tv_breath_topbody3 != null){
                            tv_breath_topbody3.setVisibility(View.VISIBLE);
                        }

                        TextView breathMidTitle1 = this.midTitleView;
                        if (breathMidTitle1 != null){
                            breathMidTitle1.setVisibility(View.GONE);
                        }

                        View breathMidBody1 = this.midBodyView;
                        if (breathMidBody1 != null){
                            breathMidBody1.setVisibility(View.GONE);
                        }


                        stateHandled = true;

                        break;
                    }
                    case Breathing:
                    {
                        // Only a real (non-practice) test shows the cancel button while breathing.
                        // Practice breaths keep it hidden, as left by the reset at the top of the
                        // method.
                        BreathActivity breathActivity2 = this.getBreathActivity();
                        if (breathActivity2 != null && breathActivity2.isPractice()) {



                            TextView breathTopTitleview2 = this.topTitleView;
                            if (breathTopTitleview2 != null){
                                breathTopTitleview2.setText(R.string.breath_test_title_mid_breath_pb);
                            }

                        } else {


                            TextView breathTopTitleview3 = this.topTitleView;
                            if (breathTopTitleview3 != null){
                                breathTopTitleview3.setText(R.string.breath_test_title_mid_breath);
                            }

                            View cancelButtonView = this.cancelButton;
                            if (cancelButtonView != null){
                                cancelButtonView.setVisibility(View.VISIBLE);
                            }

                        }

                        TextView breathTopBody = this.topBodyView;
                        if (breathTopBody != null){
                            breathTopBody.setText(R.string.breath_test_subtitle_mid_breath_test);
                        }

                        View breathTopBody2 = this.topBodyView;
                        if (breathTopBody2 != null){
                            breathTopBody2.setVisibility(View.VISIBLE);
                        }

                        TextView breathMidTitlein = this.midTitleView;
                        if (breathMidTitlein != null){
                            breathMidTitlein.setVisibility(View.GONE);
                        }

                        View breathMidByin = this.midBodyView;
                        if (breathMidByin != null){
                            breathMidByin.setVisibility(View.GONE);
                        }




                        // The arc is shown only when the gen-1 view exists. If it is missing,
                        // stateHandled stays false and the connecting block below replaces the
                        // title and mid texts set above.
                        deviceStateViewGen1 = this.deviceStateGen1;
                        if (deviceStateViewGen1 == null) {
                            break;
                        }
                        deviceStateViewGen1.showBreathArc();
                        stateHandled = true;
                        break;
                    }
                    case WaitingForFScore:
                    {
                        TextView breathTopTitleview3 = this.topTitleView;
                        if (breathTopTitleview3 != null){
                            breathTopTitleview3.setText(R.string.breath_test_title_post_breath_test);
                        }


                        // The subtitle switches on the practice flag; with no host activity the
                        // non-practice subtitle is used.
                        BreathActivity breathActivityin = this.getBreathActivity();

                        if (breathActivityin != null && breathActivityin.isPractice()) {
                            breathBodyTextView2 = this.topBodyView;
                            if (breathBodyTextView2 != null){
                                breathBodyTextView2.setText(R.string.breath_test_subtitle_post_practice_breath_test);
                            }
                        } else {
                            breathBodyTextView2 = this.topBodyView;
                            if (breathBodyTextView2 != null){
                                breathBodyTextView2.setText(R.string.breath_test_subtitle_post_breath_test);

                            }
                        }
                        View tv_breath_top = this.topBodyView;
                        if (tv_breath_top != null){
                            tv_breath_top.setVisibility(View.VISIBLE);
                        }


                        TextView TVmidTitle = this.midTitleView;
                        if (TVmidTitle != null){
                            TVmidTitle.setVisibility(View.GONE);
                        }
                        View TVMidBoby = this.midBodyView;
                        if (TVMidBoby != null){
                            TVMidBoby.setVisibility(View.GONE);
                        }

                        // Reads the score from the host activity's current test. With no activity,
                        // no test or a null f_score, the gen-1 view is given 0.0f; a stored score
                        // of 12.5 is passed as 12.5f.
                        final FragmentActivity activity2 = this.getActivity();
                        BreathActivity breathActivity3;
                        if (activity2 instanceof BreathActivity) {
                            breathActivity3 = (BreathActivity) activity2;
                        } else {
                            breathActivity3 = null;
                        }
                        if (breathActivity3 != null) {
                            selectedTest = breathActivity3.getTest();
                        } else {
                            selectedTest = null;
                        }
                        Float fScore = null;
                        if (selectedTest != null) {
                            fScore = selectedTest.f_score;
                        }
                        deviceStateViewGen1 = this.deviceStateGen1;


                        // As in Breathing, a missing gen-1 view leaves the state unhandled and
                        // lets the connecting block take over the texts.
                        if (deviceStateViewGen1 == null) {
                            break;
                        }
                        deviceStateViewGen1.setGen1Calculating(fScore != null ? fScore.floatValue() : 0.0f);


                        stateHandled = true;

                        break;
                    }
                    // Any other gen-1 state counts as handled but changes no text, so the previous
                    // state's texts stay on screen. Only the cancel-button reset above applies,
                    // and any queued connecting hint is removed below.
                    default:

                        stateHandled = true;

                        break;

                }
            }
        }

        // Once a real state is shown, a queued gen-2 connecting hint is dropped so it cannot
        // overwrite the new texts when its three seconds run out.
        if (stateHandled) {
            connectingHandler.removeCallbacks(delayedConnecting);
            connectingPending = false;
        }

        // Connecting fallback, reached when deviceState is null or when a case above left
        // stateHandled false.
        if (!stateHandled) {


            TextView breathTopTitleView = this.topTitleView;
            if (breathTopTitleView != null){
                breathTopTitleView.setText(R.string.breath_test_title_connecting);
            }
            View tv_breath_topBody = this.topBodyView;
            if (tv_breath_topBody != null) {
                tv_breath_topBody.setVisibility(View.GONE);
            }


            TextView breathMidTitleView = this.midTitleView;
            if (breathMidTitleView != null){
                breathMidTitleView.setText(R.string.device_scan_activity_title2);
            }



            // The body text depends on the device record for the id saved in settings. A gen id
            // above zero means a known device, split into gen 2 and the rest. A missing record, or
            // a gen id of zero or less, gets a prompt to connect.
            deviceTable = new DeviceTable();

            BreathTestFragment breathTestFragment = this;
            Device device = deviceTable.getDevice(AppSettings.getDeviceId());
            if (device != null && device.device_gen_id > 0) {
                device.getDeviceTypeName();
                if (device.isGen2()) {
                    breathMidBodyView = breathTestFragment.midBodyView;
                    if (breathMidBodyView != null) {
                        breathMidBodyView.setText("Connection in progress.");
                    }

                    // After 3 seconds, extend the hint and let the device button pulse.
                    if (!connectingPending) {
                        // The flag blocks a second post while one is queued. For example, three
                        // connecting updates one second apart still show the long hint three
                        // seconds after the first update, not after the last.
                        connectingPending = true;
                        connectingHandler.postDelayed(delayedConnecting, 3000);
                    }

                } else {
                    // Non-gen-2 devices get the press-button wording at once, with no delayed step
                    // and no button pulse.
                    TextView breathBodyTextView3 = breathTestFragment.midBodyView;
                    if (breathBodyTextView3 != null){
                        breathBodyTextView3.setText("Connection in progress.\nIf no lights are visible, press button to turn the device on.");
                    }
                }
            } else {
                breathMidBodyView = breathTestFragment.midBodyView;
                if (breathMidBodyView != null){
                    breathMidBodyView.setText("Connect your AIRE to continue");
                }
            }



            // Both mid views are made visible last, so the connecting title and whichever body
            // text was chosen above both show.
            TextView breathMidTitle = this.midTitleView;
            if (breathMidTitle != null){
                breathMidTitle.setVisibility(View.VISIBLE);
            }
            View tv_breath_midBody = this.midBodyView;
            if (tv_breath_midBody != null){
                tv_breath_midBody.setVisibility(View.VISIBLE);
            }

        }

    }


    /**
     * Both device views get the update first, including a null connection. The state is stored
     * before updateStateUi so the refresh reads the new value, and a null connection clears it,
     * which leads to the connecting UI.
     */
    public final void setDeviceState(final ConnectedDevice connectedDevice) {
        final DeviceStateViewGen1 deviceStateGen1 = this.deviceStateGen1;
        if (deviceStateGen1 != null) {
            deviceStateGen1.updateDeviceState(connectedDevice);
        }

        final DeviceStateViewGen2 deviceStateGen2 = this.deviceStateGen2;
        if (deviceStateGen2 != null) {
            deviceStateGen2.updateDeviceState(connectedDevice);
        }


        if (connectedDevice == null) {
            this.deviceState = null;
        }else{
            this.deviceState = connectedDevice.getState();
        }


        this.updateStateUi();
    }

    @Override
    public void onDestroy() {
        // Removing the callback stops a queued hint from running on a destroyed fragment. The
        // gen-2 view's timer, if it has one, is cancelled before the base class teardown.
        connectingHandler.removeCallbacks(delayedConnecting);
        connectingPending = false;
        DeviceStateViewGen2 deviceStateViewGen2 = this.deviceStateGen2;
        if (deviceStateViewGen2 != null) {
            Timer timer = deviceStateViewGen2.getTimer();
            if (timer != null) {
                timer.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        // All view lookups come first, because everything below this point, including
        // setDeviceState and updateStateUi, reads these fields.
        this.topTitleView = (TextView) view.findViewById(R.id.tv_breath_top_title);
        this.topBodyView = (TextView) view.findViewById(R.id.tv_breath_top_body);
        this.topImageView = (ImageView) view.findViewById(R.id.iv_breath_top);
        this.midTitleView = (TextView) view.findViewById(R.id.tv_breath_mid_title);
        this.midBodyView = (TextView) view.findViewById(R.id.tv_breath_mid_body);
        this.humidityIndicator = (ImageView) view.findViewById(R.id.humidity_indicator);
        this.cancelButton = (TextView) view.findViewById(R.id.cancel_breath_test);
        this.deviceStateGen2 = (DeviceStateViewGen2) view.findViewById(R.id.device_state_view_gen_2);
        this.deviceStateGen1 = (DeviceStateViewGen1) view.findViewById(R.id.device_state_view_gen_1);
        // The generation and practice flags must be read before the illustration and the device
        // views' visibility are chosen. Without a BreathActivity host both stay unset, so isAire2
        // remains false and the gen-1 layout is used.
        final BreathActivity breathActivity = this.getBreathActivity();
        if (breathActivity != null) {
            this.setAire2(breathActivity.isGen2Device());
            this.setBreathArcFlag(breathActivity.isPractice());
        }

        ImageView imageView = this.topImageView;
        if (imageView != null) {
            imageView.setImageResource(this.isAire2 ? R.drawable.ic_aire_2_illustration : R.drawable.ic_aire_1_illustration);
        }

        // The breath arc gets a listener only if the host activity implements the arc listener
        // interface; otherwise none is set.
        final FragmentActivity activity = this.getActivity();
        BreathArcsView.BreathArcListener breathArcListener;
        if (activity instanceof BreathArcsView.BreathArcListener) {
            breathArcListener = (BreathArcsView.BreathArcListener) activity;
        } else {
            breathArcListener = null;
        }
        if (breathArcListener != null) {
            DeviceStateViewGen1 deviceStateViewGen1 = this.deviceStateGen1;
            BreathArcsView breathArcsView;
            if (deviceStateViewGen1 == null) {
                breathArcsView = null;
            } else {
                breathArcsView = deviceStateViewGen1.getGen1BreathArc();
            }
            if (breathArcsView != null) {
                breathArcsView.setListenerReference(breathArcListener);
            }
        }

        final View gen2    = this.deviceStateGen2;
        // Only the device view that matches the generation is shown.
        final int       aire2_visibility    = this.isAire2 ? View.VISIBLE : View.GONE;
        final int aire1_visibility    = this.isAire2 ? View.GONE : View.VISIBLE;
        // Each view is set to its own visibility value, so exactly one of the two is shown when
        // both are bound.
        if (gen2!= null) {
            gen2.setVisibility(aire2_visibility);
        }


        if (this.deviceStateGen1 != null) {
            this.deviceStateGen1.setVisibility(aire1_visibility);
        }


        // Applies the session the connection handler holds now, so the screen reflects the current
        // state as soon as it is created. A null session shows the connecting UI.
        this.setDeviceState(BluetoothConnectionHandler.INSTANCE.getSession());
        final TextView cancelButton = this.cancelButton;
        if (cancelButton != null) {

            // The lambda goes through onCancelClick, which checks for the host activity on every
            // tap instead of capturing it here.
            cancelButton.setOnClickListener(v -> onCancelClick(BreathTestFragment.this, v));
            
        }
        // Keeps the display on while this view is attached, so the screen does not sleep during a
        // test.
        view.setKeepScreenOn(true);
            super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Clears the arc's practice flag before stopping its animation. Each step is skipped if the
     * gen-1 view or its arc is absent.
     */
    public final void stopBreathArc() {
        final       DeviceStateViewGen1 deviceStateViewGen1= this.deviceStateGen1;
        final      BreathArcsView breathArcsView = (deviceStateViewGen1==null) ? null : deviceStateViewGen1.getGen1BreathArc();

        if (breathArcsView != null) {
            breathArcsView.practiceBreath = false;
        }
        final  DeviceStateViewGen1 deviceStateViewGen11= this.deviceStateGen1;
        if (deviceStateViewGen11 != null) {
            final  BreathArcsView breathArcsView1 = deviceStateViewGen11.getGen1BreathArc();
            if (breathArcsView1 != null) {
                breathArcsView1.stopAnimation();
            }
        }
    }

    /**
     * Returns null when the fragment is detached or the host is a different activity type. Callers
     * here treat null as no action, or as a non-practice test.
     */
    public final BreathActivity getBreathActivity() {
        final FragmentActivity activity = this.getActivity();
        return (activity instanceof BreathActivity) ? ((BreathActivity) activity) : null;
    }

    /**
     * These accessors expose the bound views to other classes; each returns null before
     * onViewCreated has run or when the layout lacks the id.
     */
    public final DeviceStateViewGen1 getDeviceStateGen1() {
        return this.deviceStateGen1;
    }

    public final DeviceStateViewGen2 getDeviceStateGen2() {
        return this.deviceStateGen2;
    }

    public final TextView getCancelButton() {
        return this.cancelButton;
    }

    public final TextView getMidBodyView() {
        return this.midBodyView;
    }

    public final TextView getMidTitleView() {
        return this.midTitleView;
    }
}
