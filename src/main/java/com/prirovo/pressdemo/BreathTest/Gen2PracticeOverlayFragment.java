/*
 * Runs the overlay shown during practice rounds before the real test as a small state machine.
 * nextState picks a PracticeState from the device phase last stored by updateDevice, the flags set
 * by button taps and the count of finished rounds, and applyState redraws the shared views for
 * that state. Device updates re-render without forcing, so screens that wait for the user stay
 * until tapped, while a tap forces a step. The round counter, the warm-up and guide flags, the
 * skipped flag and refreshPending are fields shared across every call. Once the rounds are used
 * up, nextState writes preference 24 and moves to the four breathing-technique screens, and the
 * last of these hands control to the hosting BreathActivity.
 */
package com.prirovo.pressdemo.BreathTest;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ble.ConnectedDevice;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.R;

import app.database.UserPrefRepository;

import kotlin.Unit;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class Gen2PracticeOverlayFragment extends Fragment {
    /**
     * View references bound in onViewCreated. Each one is null until then, or if the layout lacks
     * its id, so every use in applyState checks for null first.
     */
    private TextView topSubtitleView;
    private TextView titleView;
    private TextView textView;
    private DeviceStateViewGen2 deviceStateView;
    private ImageView imageView;
    private Button actionButton;
    private LinearLayout tickContainer;
    private ImageView tick1View;
    private ImageView tick2View;
    private View exhaleArrowView;
    private View arrowToButtonView;
    private TextView textToButtonView;

    /**
     * Starts at error, which is a timed state, so the first nextState call works it out from the
     * device instead of keeping it. refreshPending makes sure even an error result is drawn once.
     */
    private PracticeState state = PracticeState.error;
    /**
     * Last phase reported by the connected session, or null when there is no session. nextState
     * maps it to a screen and turns null into waitingForDevice.
     */
    private ConnectedDevice.DeviceState deviceBreathPhase;
    /**
     * Set by a tap on warmupDone. While the device stays WarmedUp, it moves the flow on to
     * preBreathTestGuide.
     */
    private boolean warmupComplete;
    /**
     * Set by a tap on preBreathTestGuide. nextState checks it before warmupComplete, so a WarmedUp
     * device then yields waitingForButton.
     */
    private boolean preTestGuideDone;
    /**
     * Grows by one each time the done screen is rendered. It is compared with 1 or 2, depending on
     * practiceSkipped, to decide when practice is over, and it also picks first-round or
     * later-round texts.
     */
    private int completedRounds;
    /**
     * True when preference 24 already held "t" when the view was created. In that case one round
     * ends practice and the tick row stays hidden.
     */
    private boolean practiceSkipped;
    /**
     * When true, the next applyState redraws even if the state is unchanged. Every redraw clears
     * it.
     */
    private boolean refreshPending;

    public Gen2PracticeOverlayFragment() {
        // Passing the layout id lets Fragment inflate fragment_gen2_practice on its own, so
        // onViewCreated receives the inflated tree.
        super(R.layout.fragment_gen2_practice);
    }

 @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binds each view the renderer uses. A missing id leaves its field null, and applyState
        // then skips that view.
        this.topSubtitleView = view.findViewById(R.id.practice_overlay_top_subtitle);
        this.titleView = view.findViewById(R.id.practice_overlay_title);
        this.textView = view.findViewById(R.id.practice_overlay_text);
        this.deviceStateView = view.findViewById(R.id.practice_overlay_device_state_view_gen_2);
        this.imageView = view.findViewById(R.id.practice_overlay_image_view);
        this.actionButton = view.findViewById(R.id.practice_overlay_button);

        this.tickContainer = view.findViewById(R.id.practice_overlay_tick_container);
        this.tick1View = view.findViewById(R.id.practice_overlay_tick_1);
        this.tick2View = view.findViewById(R.id.practice_overlay_tick_2);
        this.exhaleArrowView = view.findViewById(R.id.practice_overlay_exhale_arrow);
        this.arrowToButtonView = view.findViewById(R.id.practice_overlay_arrow_to_button);

        this.textToButtonView = view.findViewById(R.id.practice_overlay_text_to_button);

        // The button is the only way this class forces a step. Untimed screens ignore device
        // updates and so can only be left through this listener.
        if (this.actionButton != null) {
            this.actionButton.setOnClickListener(this.buttonClickListener);
        }

        // Preference 24 is set to "t" once the practice rounds are finished
        this.practiceSkipped = "t".equals(AppSettings.getUserPref(24));

        // Reads the current session directly, so the first frame reflects the device phase at
        // creation time rather than waiting for the next device update.
        ConnectedDevice session = BluetoothConnectionHandler.INSTANCE.getSession();
        // New views hold layout defaults, so the first state is rendered even when unchanged.
        this.refreshPending = true;
        // updateDevice ends in applyState, so this call also produces the first render.
        this.updateDevice(session);

        super.onViewCreated(view, savedInstanceState);

    }

 /**
  * Handles taps on the single action button. It records which user-paced step was confirmed, then
  * forces one step of the state machine.
  */
 private final View.OnClickListener buttonClickListener =
            view -> {
                PracticeState state = this.state;
                switch (state) {
                    // Sets the flag that nextState checks while the device is WarmedUp, so the
                    // forced step below lands on preBreathTestGuide.
                    case warmupDone:
                        this.warmupComplete = true;
                        break;
                    // Sets the flag that makes a WarmedUp device map to waitingForButton on the
                    // forced step below.
                    case preBreathTestGuide:
                        this.preTestGuideDone = true;
                        break;
                    // On the last technique screen the tap hands control to the hosting activity.
                    // getActivity returns null once the fragment is detached, hence the check.
                    case breathingTechnique4:
                        BreathActivity activity = (BreathActivity) getActivity();
                        if (activity != null) {
                            activity.skipPractice();
                        }
                        break;
                }
                // Mask 2 resets only forceState, so forceTimedAdvance stays true and nextState
                // advances even from an untimed screen. For example, from done with
                // completedRounds 2 and practice not skipped, it yields breathingTechnique1. On
                // other screens, such as error or releaseTooEarly, the tap only re-derives the
                // state from the device.
                applyState$default(this, true, null, 2, null);
            };

 /**
  * Entry point for device changes. It stores the phase for nextState, passes the session to the
  * device view, then re-renders without forcing.
  */
 public final void updateDevice(ConnectedDevice session) {
        // A null session clears the phase, which nextState turns into waitingForDevice.
        this.deviceBreathPhase = session == null ? null : session.getState();
        if (deviceStateView != null) {
            deviceStateView.updateDeviceState(session);
        }
        // Mask 3 resets both arguments, giving applyState(false, null). Only timed states can move
        // here, so screens waiting for a tap are unaffected by device updates.
        applyState$default(this, false, null, 3, null);
    }

    public final boolean isPracticeFinished() {
        // Two rounds are needed normally and one when practice was marked skipped. This is the
        // exact negation of the round check in nextState's default branch.
        return practiceSkipped ? completedRounds >= 1 : completedRounds >= 2;
    }

    public final boolean isPreTestGuideDone() {
        return preTestGuideDone;
    }

    public final boolean isWarmupComplete() {
        return warmupComplete;
    }

    public final void setRefreshPending(boolean refreshPending) {
        // Lets callers force the next applyState to redraw the current state. A forced redraw of
        // done counts one more round and acknowledges the result again.
        this.refreshPending = refreshPending;
    }

    public static void applyState$default(Gen2PracticeOverlayFragment fragment, boolean forceTimedAdvance, PracticeState forceState, int mask, Object unused) {
        // Bridge for Kotlin-style default arguments. Bit 1 of mask replaces forceTimedAdvance with
        // false, bit 2 replaces forceState with null, and the last parameter is ignored. For
        // example, mask 2 with true gives applyState(true, null), and mask 3 gives
        // applyState(false, null).
        fragment.applyState((mask & 1) != 0 ? false : forceTimedAdvance, (mask & 2) != 0 ? null : forceState);
    }

 public final void applyState(boolean forceTimedAdvance, PracticeState forceState) {
        // forceState wins over nextState. nextState runs first and may itself set refreshPending,
        // which the check below then sees.
        PracticeState nextState = forceState != null ? forceState : nextState(forceTimedAdvance);
        // Skipping unchanged states keeps repeated device updates from re-running the done branch,
        // which would count rounds and acknowledge results twice.
        if (this.state == nextState && !this.refreshPending) {
            return;
        }
        // Cleared before drawing, so one refresh request buys exactly one redraw.
        this.refreshPending = false;
        this.state = nextState;
        Log.d("Gen2PracticeOverlay", "New state: " + nextState);

        // Base layout for every state: subtitle, image, ticks and both arrows hidden, button
        // invisible, device view shown. Each case below turns on only what it needs.
        TextView textView = this.topSubtitleView;
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        Button button = this.actionButton;
        if (button != null) {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so content does
            // not shift between screens with and without it.
            button.setVisibility(View.INVISIBLE);
        }

        DeviceStateViewGen2 deviceStateView = this.deviceStateView;
        if (deviceStateView != null) {
            deviceStateView.setVisibility(View.VISIBLE);
        }
        ImageView imageView = this.imageView;
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        LinearLayout tickContainer = this.tickContainer;
        if (tickContainer != null) {
            tickContainer.setVisibility(View.GONE);
        }

        View exhaleArrowView = this.exhaleArrowView;
        if (exhaleArrowView != null) {
            exhaleArrowView.setVisibility(View.GONE);
        }

        View arrowToButtonView = this.arrowToButtonView;
        if (arrowToButtonView != null) {
            arrowToButtonView.setVisibility(View.GONE);
        }

        // Each case returns. Every null check that returns sits on the last step of its case, so a
        // missing view never skips a later setting.
        switch (this.state) {
            case warmup:
                TextView textView2 = this.titleView;
                if (textView2 != null) {
                    textView2.setText(R.string.gen_2_practice_title_warming_up);
                }
                // The session is fetched here because applyState is also reached from button taps,
                // which carry no session.
                ConnectedDevice session = BluetoothConnectionHandler.INSTANCE.getSession();
                Integer warmUpStep = session == null ? null : session.getWarmUpStep();

                // Steps 3 and 4 have their own texts. Any other step, or no session, shows the
                // generic warm-up text. Because the WarmingUp branch of nextState sets
                // refreshPending, this text is redrawn on each device update and follows step
                // changes while the state stays warmup.
                if (warmUpStep != null && warmUpStep == 3) {
                    textView2 = this.textView;
                    if (textView2 == null) {
                        return;
                    }
                    textView2.setText(R.string.gen_2_practice_text_warm_up_3);
                    return;
                } else if (warmUpStep != null && warmUpStep == 4) {
                    textView2 = this.textView;
                    if (textView2 == null) {
                        return;
                    }
                    textView2.setText(R.string.gen_2_practice_text_warm_up_4);
                    return;
                }
                textView2 = this.textView;
                if (textView2 == null) {
                    return;
                }
                textView2.setText(R.string.gen_2_practice_text_warm_up);
                return;
            // An untimed screen, so device updates leave it in place until the tap sets
            // warmupComplete.
            case warmupDone:
                TextView textView3 = this.titleView;
                if (textView3 != null) {
                    textView3.setText(R.string.gen_2_practice_title_warmed_up);
                }
                TextView textView4 = this.textView;
                if (textView4 != null) {
                    textView4.setText(R.string.gen_2_practice_text_warmed_up);
                }
                Button button2 = this.actionButton;
                if (button2 != null) {
                    button2.setVisibility(View.VISIBLE);
                }
                Button button3 = this.actionButton;
                if (button3 == null) {
                    return;
                }
                button3.setText(R.string.gen_2_practice_button_lets_practice);
                return;
            // Also untimed. It waits for the tap that sets preTestGuideDone before the first
            // practice round.
            case preBreathTestGuide:
                TextView textView5 = this.titleView;
                if (textView5 != null) {
                    textView5.setText(R.string.gen_2_practice_title_default);
                }
                TextView textView6 = this.textView;
                if (textView6 != null) {
                    textView6.setText(R.string.gen_2_practice_text_pre_test);
                }
                Button button4 = this.actionButton;
                if (button4 != null) {
                    button4.setVisibility(View.VISIBLE);
                }
                Button button5 = this.actionButton;
                if (button5 == null) {
                    return;
                }
                button5.setText(R.string.button_next);
                return;
            // The technique screens are stepped through by taps alone, since nextState chains 1 to
            // 2 to 3 to 4. The device view is hidden on all of them, and screens 2 to 4 add an
            // illustration.
            case breathingTechnique1:
                TextView textView7 = this.topSubtitleView;
                if (textView7 != null) {
                    textView7.setVisibility(View.VISIBLE);
                }
                TextView textView8 = this.topSubtitleView;
                if (textView8 != null) {
                    // Only this screen sets the subtitle text. Screens 2 to 4 only make the
                    // subtitle visible and keep whatever text it already holds.
                    textView8.setText(R.string.gen_2_practice_top_subtitle_breathing_technique);
                }
                TextView textView9 = this.titleView;
                if (textView9 != null) {
                    textView9.setText(R.string.gen_2_practice_title_breathing_technique_1);
                }
                TextView textView10 = this.textView;
                if (textView10 != null) {
                    textView10.setText(R.string.gen_2_practice_text_breathing_technique_1);
                }
                Button button6 = this.actionButton;
                if (button6 != null) {
                    button6.setVisibility(View.VISIBLE);
                }
                Button button7 = this.actionButton;
                if (button7 != null) {
                    button7.setText(R.string.button_next);
                }
                DeviceStateViewGen2 deviceStateView2 = this.deviceStateView;
                if (deviceStateView2 == null) {
                    return;
                }
                deviceStateView2.setVisibility(View.GONE);
                return;
            case breathingTechnique2:
                TextView textView11 = this.topSubtitleView;
                if (textView11 != null) {
                    textView11.setVisibility(View.VISIBLE);
                }
                TextView textView12 = this.titleView;
                if (textView12 != null) {
                    textView12.setText(R.string.gen_2_practice_title_breathing_technique_2);
                }
                TextView textView13 = this.textView;
                if (textView13 != null) {
                    textView13.setText(R.string.gen_2_practice_text_breathing_technique_2);
                }
                Button button8 = this.actionButton;
                if (button8 != null) {
                    button8.setVisibility(View.VISIBLE);
                }
                Button button9 = this.actionButton;
                if (button9 != null) {
                    button9.setText(R.string.button_next);
                }
                ImageView imageView2 = this.imageView;
                if (imageView2 != null) {
                    imageView2.setImageResource(R.drawable.ic_seat);
                }
                ImageView imageView3 = this.imageView;
                if (imageView3 != null) {
                    imageView3.setVisibility(View.VISIBLE);
                }
                DeviceStateViewGen2 deviceStateView3 = this.deviceStateView;
                if (deviceStateView3 == null) {
                    return;
                }
                deviceStateView3.setVisibility(View.GONE);
                return;
            case breathingTechnique3:
                TextView textView14 = this.topSubtitleView;
                if (textView14 != null) {
                    textView14.setVisibility(View.VISIBLE);
                }
                TextView textView15 = this.titleView;
                if (textView15 != null) {
                    textView15.setText(R.string.gen_2_practice_title_breathing_technique_3);
                }
                TextView textView16 = this.textView;
                if (textView16 != null) {
                    textView16.setText(R.string.gen_2_practice_text_breathing_technique_3);
                }
                Button button10 = this.actionButton;
                if (button10 != null) {
                    button10.setVisibility(View.VISIBLE);
                }
                Button button11 = this.actionButton;
                if (button11 != null) {
                    button11.setText(R.string.button_next);
                }
                ImageView imageView4 = this.imageView;
                if (imageView4 != null) {
                    imageView4.setImageResource(R.drawable.ic_breathing_lines);
                }
                ImageView imageView5 = this.imageView;
                if (imageView5 != null) {
                    imageView5.setVisibility(View.VISIBLE);
                }
                DeviceStateViewGen2 deviceStateView4 = this.deviceStateView;
                if (deviceStateView4 == null) {
                    return;
                }
                deviceStateView4.setVisibility(View.GONE);
                return;
            // Last technique screen. Its button label leads on, and the click handler passes the
            // tap to the activity's skipPractice.
            case breathingTechnique4:
                TextView textView17 = this.topSubtitleView;
                if (textView17 != null) {
                    textView17.setVisibility(View.VISIBLE);
                }
                TextView textView18 = this.titleView;
                if (textView18 != null) {
                    textView18.setText(R.string.gen_2_practice_title_breathing_technique_4);
                }
                TextView textView19 = this.textView;
                if (textView19 != null) {
                    textView19.setText(R.string.gen_2_practice_text_breathing_technique_4);
                }
                Button button12 = this.actionButton;
                if (button12 != null) {
                    button12.setVisibility(View.VISIBLE);
                }
                Button button13 = this.actionButton;
                if (button13 != null) {
                    button13.setText(R.string.gen_2_practice_button_real_test);
                }
                ImageView imageView6 = this.imageView;
                if (imageView6 != null) {
                    imageView6.setImageResource(R.drawable.ic_soup);
                }
                ImageView imageView7 = this.imageView;
                if (imageView7 != null) {
                    imageView7.setVisibility(View.VISIBLE);
                }
                DeviceStateViewGen2 deviceStateView5 = this.deviceStateView;
                if (deviceStateView5 == null) {
                    return;
                }
                deviceStateView5.setVisibility(View.GONE);
                return;
            // Shown when the device reports Off. The state is timed, so both the OK tap and the
            // next device update re-derive it.
            case error:
                TextView textView20 = this.titleView;
                if (textView20 != null) {
                    textView20.setText(R.string.gen_2_practice_title_error);
                }
                TextView textView21 = this.textView;
                if (textView21 != null) {
                    textView21.setText(R.string.gen_2_practice_text_error);
                }
                Button button14 = this.actionButton;
                if (button14 != null) {
                    button14.setVisibility(View.VISIBLE);
                }
                Button button15 = this.actionButton;
                if (button15 == null) {
                    return;
                }
                button15.setText(getResources().getText(R.string.ok));
                return;
            // No session is present, so only the texts change. The next device update replaces
            // this screen.
            case waitingForDevice:
                TextView textView22 = this.titleView;
                if (textView22 != null) {
                    textView22.setText(R.string.gen_2_practice_title_reconnecting);
                }
                TextView textView23 = this.textView;
                if (textView23 == null) {
                    return;
                }
                textView23.setText(R.string.gen_2_practice_text_reconnecting);
                return;
            // Shown for a Cancelled device phase. It is timed, so it changes as soon as the device
            // reports any other phase or the user taps OK.
            case releaseTooEarly:
                TextView textView24 = this.titleView;
                if (textView24 != null) {
                    textView24.setText(R.string.gen_2_practice_title_released_early);
                }
                TextView textView25 = this.textView;
                if (textView25 != null) {
                    textView25.setText(R.string.gen_2_practice_text_released_early);
                }
                ImageView imageView8 = this.imageView;
                if (imageView8 != null) {
                    imageView8.setVisibility(View.VISIBLE);
                }
                ImageView imageView9 = this.imageView;
                if (imageView9 != null) {
                    imageView9.setImageResource(R.drawable.ic_aire2_score_high);
                }
                DeviceStateViewGen2 deviceStateView6 = this.deviceStateView;
                if (deviceStateView6 != null) {
                    deviceStateView6.setVisibility(View.GONE);
                }
                Button button16 = this.actionButton;
                if (button16 != null) {
                    button16.setVisibility(View.VISIBLE);
                }
                Button button17 = this.actionButton;
                if (button17 == null) {
                    return;
                }
                button17.setText(R.string.button_OK);
                return;
            // Shown while the device reports Idle.
            case standby:
                TextView textView26 = this.titleView;
                if (textView26 != null) {
                    textView26.setText(R.string.gen_2_practice_title_stand_by);
                }
                TextView textView27 = this.textView;
                if (textView27 == null) {
                    return;
                }
                textView27.setText(R.string.gen_2_practice_text_stand_by);
                return;
            case waitingForButton:
                // With zero rounds the default title is used. From the second round on, the
                // subtitle appears with a round-specific title. Both paths end with the same body
                // text and the arrow view pointing at the button.
                if (this.completedRounds == 0) {
                    TextView textView28 = this.titleView;
                    if (textView28 != null) {
                        textView28.setText(R.string.gen_2_practice_title_default);
                    }
                    TextView textView29 = this.textView;
                    if (textView29 != null) {
                        textView29.setText(R.string.gen_2_practice_text_waiting_button);
                    }
                } else {
                    TextView textView30 = this.topSubtitleView;
                    if (textView30 != null) {
                        textView30.setVisibility(View.VISIBLE);
                    }
                    TextView textView31 = this.topSubtitleView;
                    if (textView31 != null) {
                        textView31.setText(R.string.gen_2_practice_top_subtitle);
                    }

                    TextView textView32 = this.titleView;
                    if (textView32 != null) {
                        textView32.setText(R.string.gen_2_practice_title_waiting_button_1);
                    }
                }

                TextView textView33 = this.textView;
                if (textView33 != null) {
                    textView33.setText(R.string.gen_2_practice_text_waiting_button);
                }

                View arrowToButtonView2 = this.arrowToButtonView;
                if (arrowToButtonView2 == null) {
                    return;
                }
                arrowToButtonView2.setVisibility(View.VISIBLE);

                return;

            case countdown:
                // completedRounds 0 means the first practice round. Later rounds add the subtitle
                // and a keep-holding title.
                if (this.completedRounds == 0) {
                    TextView textView34 = this.titleView;
                    if (textView34 != null) {
                        textView34.setText(R.string.gen_2_practice_title_default);
                    }

                    TextView textView35 = this.textView;
                    if (textView35 == null) {
                        return;
                    }
                    textView35.setText(R.string.gen_2_practice_text_countdown_0);
                    return;
                }
                TextView textView36 = this.topSubtitleView;
                if (textView36 != null) {
                    textView36.setVisibility(View.VISIBLE);
                }
                TextView textView37 = this.topSubtitleView;
                if (textView37 != null) {
                    textView37.setText(R.string.gen_2_practice_top_subtitle);
                }
                TextView textView37_ = this.titleView;
                if (textView37_ != null) {
                    textView37_.setText(R.string.gen_2_practice_title_keep_holding);
                }
                TextView textView38 = this.textView;
                if (textView38 == null) {
                    return;
                }
                textView38.setText(R.string.gen_2_practice_text_countdown_1);
                return;
            case waitingForBreath:
                // Same split by round as the other practice screens. Every round also shows the
                // exhale arrow.
                if (this.completedRounds == 0) {
                    TextView textView39 = this.titleView;
                    if (textView39 != null) {
                        textView39.setText(R.string.gen_2_practice_title_default);
                    }

                    TextView textView40 = this.textView;
                    if (textView40 != null) {
                        textView40.setText(R.string.gen_2_practice_text_waiting_breath_0);
                    }
                } else {
                    TextView textView41 = this.topSubtitleView;
                    if (textView41 != null) {
                        textView41.setVisibility(View.VISIBLE);
                    }
                    TextView textView42 = this.topSubtitleView;
                    if (textView42 != null) {
                        textView42.setText(R.string.gen_2_practice_top_subtitle);
                    }
                    TextView textView43 = this.titleView;
                    if (textView43 != null) {
                        textView43.setText(R.string.gen_2_practice_title_waiting_breath_1);
                    }

                    TextView textView44 = this.textView;
                    if (textView44 != null) {
                        textView44.setText(R.string.gen_2_practice_text_waiting_breath_1);
                    }
                }

                View exhaleArrowView2 = this.exhaleArrowView;
                if (exhaleArrowView2 == null) {
                    return;
                }
                exhaleArrowView2.setVisibility(View.VISIBLE);
                return;
            case breathing:
                // The first round keeps the default title. Later rounds show the subtitle and the
                // breathing title, with the same body text in both cases.
                if (this.completedRounds == 0) {
                    TextView textView45 = this.titleView;
                    if (textView45 != null) {
                        textView45.setText(R.string.gen_2_practice_title_default);
                    }

                    TextView textView46 = this.textView;
                    if (textView46 == null) {
                        return;
                    }
                    textView46.setText(R.string.gen_2_practice_text_breathing);
                    return;
                }
                TextView textView47 = this.topSubtitleView;
                if (textView47 != null) {
                    textView47.setVisibility(View.VISIBLE);
                }
                TextView textView48 = this.topSubtitleView;
                if (textView48 != null) {
                    textView48.setText(R.string.gen_2_practice_top_subtitle);
                }
                TextView textView49 = this.titleView;
                if (textView49 != null) {
                    textView49.setText(R.string.gen_2_practice_title_breathing);
                }
                TextView textView50 = this.textView;
                if (textView50 == null) {
                    return;
                }
                textView50.setText(R.string.gen_2_practice_text_breathing);
                return;
            case done:
                // Acknowledges the result to the connection handler on every render of done. The
                // callback ignores the Boolean it receives.
                BluetoothConnectionHandler.INSTANCE.acknowledgeResult(NoOpBooleanCallback.INSTANCE);
                TextView textView51 = this.titleView;
                // Texts are chosen before the counter moves. With 0 rounds and practice not
                // skipped, the first-round text offering another practice appears. Otherwise the
                // completed text and the next-stage button appear.
                if (this.completedRounds == 0 && !this.practiceSkipped) {
                    if (textView51 != null) {
                        textView51.setText(R.string.gen_2_practice_title_default);
                    }
                    TextView textView52 = this.textView;
                    if (textView52 != null) {
                        textView52.setText(R.string.gen_2_practice_text_done_1);
                    }
                    Button button18 = this.actionButton;
                    if (button18 != null) {
                        button18.setText(R.string.gen_2_practice_button_next_practice);
                    }
                } else {
                    TextView textView53 = this.topSubtitleView;
                    if (textView53 != null) {
                        textView53.setVisibility(View.VISIBLE);
                    }
                    TextView textView54 = this.topSubtitleView;
                    if (textView54 != null) {
                        textView54.setText(R.string.gen_2_practice_top_subtitle);
                    }
                    TextView textView55 = this.titleView;
                    if (textView55 != null) {
                        textView55.setText(R.string.gen_2_practice_title_completed);
                    }

                    TextView textView56 = this.textView;
                    if (textView56 != null) {
                        textView56.setText(R.string.gen_2_practice_text_done_2);
                    }
                    Button button19 = this.actionButton;
                    if (button19 != null) {
                        button19.setText(R.string.gen_2_practice_button_next_stage);
                    }
                }
                DeviceStateViewGen2 deviceStateView7 = this.deviceStateView;
                if (deviceStateView7 != null) {
                    deviceStateView7.setVisibility(View.GONE);
                }
                Button button20 = this.actionButton;
                if (button20 != null) {
                    button20.setVisibility(View.VISIBLE);
                }
                // The increment lives in rendering, so each render of done is one round. The early
                // return at the top normally limits this to one render per visit.
                this.completedRounds += 1;

                LinearLayout tickContainer2 = this.tickContainer;
                if (tickContainer2 != null) {
                    // When practice was skipped, a single round is all that is needed, so the tick
                    // row is not shown.
                    tickContainer2.setVisibility(this.practiceSkipped ? View.GONE : View.VISIBLE);
                }
                ImageView imageView10 = this.tick2View;
                if (imageView10 == null) {
                    return;
                }

                // Uses the count after the increment. The first done reaches 1 and leaves the
                // second tick grey, and the second done reaches 2 and turns it azure.
                imageView10.setImageResource(this.completedRounds >= 2 ?
                                                     R.drawable.ic_tick_azure :
                                                     R.drawable.ic_tick_grey);
                return;
            // Every current PracticeState value has its own case. This catches only values added
            // later.
            default:
                return;
        }
    }

    /**
     * Works out the next state, but also changes state outside itself: it sets refreshPending for
     * warmup and writes and syncs preferences at the end of practice. A call from anywhere other
     * than applyState leaves those effects without a redraw.
     */
    public final PracticeState nextState(boolean forceTimedAdvance) {
        // Untimed screens stay put unless forced, so a device update never skips a screen that
        // waits for the user.
        if (!forceTimedAdvance && !this.state.isTimed()) {
            return this.state;
        } else {
            switch (this.state) {
                // The technique screens advance only in order. breathingTechnique4 has no case
                // here and falls into the default branch.
                case breathingTechnique1:
                    return PracticeState.breathingTechnique2;
                case breathingTechnique2:
                    return PracticeState.breathingTechnique3;
                case breathingTechnique3:
                    return PracticeState.breathingTechnique4;
                default:
                    // Equivalent to !isPracticeFinished(). For example, 1 round with practice
                    // skipped gives false and practice is over, 1 round not skipped gives true,
                    // and 2 rounds gives false either way.
                    if (this.completedRounds < 2 && (this.completedRounds < 1 || !this.practiceSkipped)) {
                        if (deviceBreathPhase == null) {
                            return PracticeState.waitingForDevice;
                        } else {
                            switch (deviceBreathPhase) {
                                case Idle:
                                    return PracticeState.standby;
                                case WarmingUp:
                                    // Forces a redraw even though the state stays warmup, so the
                                    // warm-up text tracks the device's current step.
                                    setRefreshPending(true);
                                    return PracticeState.warmup;
                                case WarmedUp:
                                    // The guide flag is checked before the warm-up flag. A device
                                    // that stays WarmedUp therefore walks warmupDone, then
                                    // preBreathTestGuide, then waitingForButton as the two taps
                                    // set the flags.
                                    if (isPreTestGuideDone()) {
                                        return PracticeState.waitingForButton;
                                    }
                                    if (isWarmupComplete()) {
                                        return PracticeState.preBreathTestGuide;
                                    }
                                    return PracticeState.warmupDone;
                                case WaitingForTrigger:
                                    return PracticeState.waitingForBreath;
                                case Countdown:
                                    return PracticeState.countdown;
                                case Breathing:
                                    return PracticeState.breathing;
                                // Both score phases map to done. A tap while the device is still
                                // in one of them maps back to done, and with no refresh pending
                                // applyState changes nothing.
                                case WaitingForFScore:
                                case DisplayFScore:
                                    return PracticeState.done;
                                case Cancelled:
                                    return PracticeState.releaseTooEarly;
                                case Off:
                                    return PracticeState.error;
                                // Any DeviceState not listed above throws
                                // NoWhenBranchMatchedException instead of choosing a screen.
                                default:
                                    throw new NoWhenBranchMatchedException();
                            }
                        }

                    } else {
                        // Marks practice as done in preference 24 and asks the repository to sync,
                        // then starts the technique screens. This runs on every pass through this
                        // branch, including each forced step from breathingTechnique4 after
                        // practice has ended.
                        AppSettings.setUserPref(24, "t");
                        UserPrefRepository userPrefs = new UserPrefRepository();
                        userPrefs.syncPrefs();
                        return PracticeState.breathingTechnique1;
                    }
            }
        }
    }

    /**
     * Screens of the overlay. isTimed splits the screens that are re-derived on each device update
     * from those held until a tap.
     */
    public enum PracticeState {
        waitingForDevice,
        releaseTooEarly,
        standby,
        error,
        warmup,
        warmupDone,
        preBreathTestGuide,
        done,
        breathingTechnique1,
        breathingTechnique2,
        breathingTechnique3,
        breathingTechnique4,

        waitingForButton,
        countdown,
        waitingForBreath,
        breathing;

        public final boolean isTimed() {
            boolean result;
            // The seven screens listed here wait for a tap. Every other value, including error and
            // releaseTooEarly, which also show a button, follows the device.
            switch (this) {
                case warmupDone:
                case preBreathTestGuide:
                case done:
                case breathingTechnique1:
                case breathingTechnique2:
                case breathingTechnique3:
                case breathingTechnique4:
                    result = false;
                    break;
                default:
                    result = true;
                    break;
            }

            return result;
        }
    }

    /**
     * A Kotlin Function1 of arity 1 passed to acknowledgeResult as its callback. It discards its
     * Boolean argument, and one shared instance serves every call.
     */
    private static final class NoOpBooleanCallback extends Lambda implements Function1 {
        public static final NoOpBooleanCallback INSTANCE = new NoOpBooleanCallback();

        NoOpBooleanCallback() {
            super(1);
        }

        public final void accept(boolean enabled) {
        }

        @Override
        public Object invoke(Object value) {
            // Unboxing means a null argument throws NullPointerException and a non-Boolean
            // argument throws ClassCastException. The method returns Unit, as a Kotlin function
            // type expects.
            this.accept(((Boolean) value).booleanValue());
            return Unit.INSTANCE;
        }
    }
}
