/*
 * Shows food challenges as an expandable list. Each parent card shows a challenge's title,
 * subtitle, icon and its next future scheduled time. Each child row offers start and reschedule
 * actions. Clicking a parent flips its arrow icon through ExpandHelper and turns showArrows off,
 * so later binds stop resetting arrows. The scheduledChallenges list is the caller's own list,
 * sorted in place in the constructor and shrunk by removeScheduled when a card's delete icon
 * clears a schedule from the database and notifications. Starting a challenge only proceeds from a
 * MainActivity context, after a paired device check and a breath test tutorial check.
 */
package app.database;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.ScheduledChallenge;
import com.prirovo.pressdemo.DataTypes.Units;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import app.fragments.BeforeYouStartFragment;
import app.fragments.PrepChecklistFragment;
import app.fragments.ScheduleFodmapFragment;

import app.challenge.ChallengeCardViewHolder;
import app.challenge.ChallengeDetailItem;
import app.challenge.ChallengeDetailViewHolder;
import app.challenge.ChallengeHelper;
import app.challenge.ChallengeItem;

import app.charts.AnalyticsLogger;

import app.dialogs.CustomChallengeDialog;

import app.notification.ScheduledNotification;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import kotlin.collections.CollectionsKt;

public final class ChallengeListAdapter
        extends ExpandableRecyclerAdapter<ChallengeCardViewHolder, ChallengeDetailViewHolder> {
    /**
     * True when the stored organization name equals one fixed name; cards then hide their subtitle
     * text.
     */
    private boolean isPartnerSite;
    /**
     * Shared by every adapter instance and holds no state; the open or closed state lives in each
     * ChallengeItem's icon resource.
     */
    public static final ExpandHelper helper = new ExpandHelper();
    /**
     * Bind scans this list in sorted order and takes the first future match per card, so the sort
     * order decides which schedule a card shows.
     */
    private final ArrayList<ScheduledChallenge> scheduledChallenges;
    private final Context context;
    private LayoutInflater inflater;
    /**
     * Starts true, so every bind resets cards to the down arrow; set false on the first parent
     * click and not set back to true in this class, after which binds keep each item's toggled
     * icon.
     */
    private boolean showArrows;

    /**
     * Reads and flips a card's arrow icon, using the icon resource itself as the record of whether
     * the card is open.
     */
    public static final class ExpandHelper {
        private ExpandHelper() {
        }

        /**
         * The argument must be a ChallengeItem or the cast throws. Going from down to up logs
         * "pressed_challenge", so only expansions are counted; any icon other than the down arrow
         * is set to down.
         */
        public final void toggle(Object parent) {
            ChallengeItem item = (ChallengeItem)parent;
            item.getIconRes();
            if(item.getIconRes() == R.drawable.ic_arrow_down) {
                item.setIconRes(R.drawable.ic_arrow_up);
                AnalyticsLogger.logEvent("pressed_challenge");
            } else {
                item.setIconRes(R.drawable.ic_arrow_down);
            }

        }

    }

    public ChallengeListAdapter(Context context, List<? extends ParentObject> items, ArrayList<ScheduledChallenge> scheduledChallenges) {
        super(context, items);
        this.context = context;
        this.scheduledChallenges = scheduledChallenges;
        this.inflater = LayoutInflater.from(context);
        this.showArrows = true;
        this.isPartnerSite = Objects.equals(AppSettings.getOrganizationName(), "Riverside Health Institute");

        // Sorts the passed list in place rather than a copy, which relies on ScheduledChallenge
        // being comparable; the caller's list is reordered too.
        CollectionsKt.sort(scheduledChallenges);
    }

    /**
     * Removes only the first entry whose food_id matches and then stops; for example, two
     * schedules for the same food leave the second one in the list. With no match the list is
     * unchanged.
     */
    private final void removeScheduled(int foodId) {
        int size = this.scheduledChallenges.size();

        for(int i = 0; i < size; ++i) {
            ScheduledChallenge scheduledChallenge = this.scheduledChallenges.get(i);
            if(scheduledChallenge.food_id == foodId) {
                this.scheduledChallenges.remove(i);
                break;
            }
        }

    }

    /**
     * Inflates the parent card layout without attaching it, leaving attachment to the
     * RecyclerView.
     */
    @Override
    public ChallengeCardViewHolder onCreateParentViewHolder(ViewGroup viewGroup) {
        View v = this.inflater.inflate(R.layout.fragment_challenge_list, viewGroup, false);
        return new ChallengeCardViewHolder(v);
    }

    /**
     * Inflates the child row layout, detached, for the detail holder.
     */
    @Override
    public ChallengeDetailViewHolder onCreateChildViewHolder(ViewGroup viewGroup) {
        View view = this.inflater.inflate(R.layout.card_challenge, viewGroup, false);
        return new ChallengeDetailViewHolder(view);
    }

    /**
     * Runs when a parent row is clicked: flips that item's arrow, rebinds everything, then lets
     * the base class expand or collapse the row.
     */
    @Override
    public void onParentItemClickListener(int position) {
        Object parent = super.mItemList.get(position);
        // Once false, onBindParentViewHolder stops forcing the down arrow, so the toggled icon
        // survives the rebind below.
        this.showArrows = false;
        helper.toggle(parent);
        // The full rebind comes before the base class call so the new arrow icon is drawn on the
        // clicked card.
        super.notifyDataSetChanged();
        super.onParentItemClickListener(position);
    }

    /**
     * Sets the header from the detail item. Wires the start area to onCardClicked and the
     * reschedule button to openReschedule, both bound to this item.
     */
    @Override
    public void onBindChildViewHolder(ChallengeDetailViewHolder holder, int position, Object o) {
        ChallengeDetailItem item = (ChallengeDetailItem)o;
        holder.headerText.setVisibility(View.VISIBLE);
        holder.headerText.setText(item.getTitle());
        View startArea = holder.startArea;
        View rescheduleButton = holder.rescheduleButton;

        startArea.setOnClickListener(view -> ChallengeListAdapter.onCardClicked(ChallengeListAdapter.this, item, view));
        rescheduleButton.setOnClickListener(view -> ChallengeListAdapter.openReschedule(ChallengeListAdapter.this, item, view));
    }

    /**
     * Does nothing unless the adapter's context is a MainActivity. Checks run in order. First, a
     * device id of -1 means no paired device and a dialog offers pairing. Next, a missing practice
     * test offers the tutorial. Then the custom food id opens the custom challenge dialog.
     * Otherwise a challenge is built for the food and one of two screens is shown.
     */
    private static final void onCardClicked(ChallengeListAdapter adapter, ChallengeDetailItem item, View view) {
        boolean noDevice = AppSettings.getDeviceId() == -1;
        Context context = adapter.context;
        if(context instanceof MainActivity) {
            if(noDevice) {
                (new AlertDialog.Builder(context)).setTitle("Missing device").setMessage("Please pair a device bfore starting a challenge").setPositiveButton("Pair now", (dialog, which) -> openPairing(context, dialog, which)).setNegativeButton(R.string.dialog_cancel, null).show();
            } else if(!AppUtils.hasPracticeTest()) {
                (new AlertDialog.Builder(context)).setTitle("Breath test tutorial").setMessage("Please complete the breath test tutorial before starting a challenge").setPositiveButton("Take tutorial", (dialog, which) -> {
                    openTutorial(context, dialog, which);
                }).setNegativeButton(R.string.dialog_cancel, null).show();
            } else if(item.getFoodId() == Challenge.CUSTOM_FOOD_ID) {
                AppUtils.showDialog((AppCompatActivity)context, new CustomChallengeDialog());
            } else {
                Challenge preChallenge = ChallengeHelper.INSTANCE.createFodmapChallenge(item.getFoodId());
                // Lactulose, glucose and sucrose challenges go straight to the prep checklist.
                // Every other food first shows the before-you-start screen.
                if(item.getFoodId() != Challenge.LACTULOSE_FOOD_ID && item.getFoodId() != Challenge.GLUCOSE_FOOD_ID && item.getFoodId() != Challenge.SUCROSE_FOOD_ID) {
                    ((MainActivity)context).showFragment(BeforeYouStartFragment.newInstance(preChallenge), "BeforeYouStartFragmen", true);
                } else {
                    ((MainActivity)context).showFragment(PrepChecklistFragment.newInstance(preChallenge), "PrepChecklistFragment", true);
                }
            }
        }

    }

    /**
     * Builds a new Challenge for the item's food, stamped with the current time, its title and
     * threshold, with the grams label as unit, then opens the schedule screen for it. Ignored
     * unless the context is a MainActivity.
     */
    private static final void openReschedule(ChallengeListAdapter adapter, ChallengeDetailItem item, View view) {
        if(adapter.context instanceof MainActivity) {
            Challenge challenge = new Challenge(AppSettings.getUserId(), System.currentTimeMillis(), item.getFoodId(), Challenge.getFodmapTitle(item.getFoodId()), ChallengeHelper.INSTANCE.getFodmapThreshold(item.getFoodId()), Units.LABEL.get(Units.WEIGHT_GRAMS));
            ((MainActivity)adapter.context).showFragment(ScheduleFodmapFragment.FACTORY.create(challenge, null), "RescheduleFragment", true);
        }

    }

    /**
     * Looks up the stored schedule for the card's food. If one exists, it dismisses each
     * notification id linked to its notification_id, drops the entry from the in-memory list, then
     * deletes the schedule row and its notification rows. The card's schedule views are hidden
     * whether or not a schedule was found.
     */
    private static final void onRemoveClicked(ChallengeItem item, ChallengeListAdapter adapter, ChallengeCardViewHolder holder, View view) {
        ScheduledChallengeDao scheduledChallengeTable = new ScheduledChallengeDao();
        DiscoveryNotificationDao discoveryNotificationDao = new DiscoveryNotificationDao();
        // A null result means nothing is stored for this food, so only the views below are reset.
        ScheduledChallenge challenge = scheduledChallengeTable.findByFoodId(item.getFoodId());
        if(challenge != null) {
            int i;
            List<Integer> notificationIds = discoveryNotificationDao.getNotificationIds(challenge.notification_id);
            int count = notificationIds.size();

            for(i = 0; i < count; ++i) {
                Integer notification = notificationIds.get(i);
                ScheduledNotification.dismiss(adapter.context, notification);
            }

            adapter.removeScheduled(item.getFoodId());
            scheduledChallengeTable.deleteByNotificationId(challenge.notification_id);
            discoveryNotificationDao.deleteNotifications(challenge.notification_id);
        }

        holder.scheduledText.setVisibility(View.GONE);
        holder.scheduleIcon.setVisibility(View.GONE);
        holder.deleteScheduleIcon.setVisibility(View.GONE);
    }

    /**
     * Starts device pairing with a fixed source tag; the dialog arguments only match the button
     * listener's shape.
     */
    private static final void openPairing(Context context, DialogInterface dialog, int which) {
        AppUtils.startDevicePairing(context, "ChallengeTabFragment");
    }

    /**
     * Starts the breath test flow with the flag set to true.
     */
    private static final void openTutorial(Context context, DialogInterface dialog, int which) {
        AppUtils.startBreathTest(context, true);
    }

    /**
     * Fills a card from its ChallengeItem. It first hides all schedule views, so a recycled holder
     * never keeps a stale schedule, then shows them only if a future schedule matches this card.
     */
    @Override
    public void onBindParentViewHolder(ChallengeCardViewHolder challengeViewHolder, int pos, Object o) {
        int size = scheduledChallenges.size();
        boolean is24HourFormat = DateFormat.is24HourFormat(context);
        ChallengeItem item = (ChallengeItem)o;
        // While showArrows is true, each bind resets the item to the down arrow, undoing any
        // earlier toggle.
        if(this.showArrows) {
            item.setIconRes(R.drawable.ic_arrow_down);
        }

        challengeViewHolder.titleText.setText(Challenge.getFodmapTitle(item.getFoodId()));
        challengeViewHolder.arrowButton.setPadding(16, 16, 16, 8);
        challengeViewHolder.arrowButton.setImageDrawable(this.context.getResources().getDrawable(item.getIconRes(), null));
        challengeViewHolder.subtextText.setText(Challenge.getFodmapSubtitle(item.getFoodId()));
        // The subtitle is hidden for the partner organization and shown otherwise; the same rule
        // is applied again further down.
        if(this.isPartnerSite) {
            challengeViewHolder.subtextText.setVisibility(View.GONE);
        } else {
            challengeViewHolder.subtextText.setText(Challenge.getFodmapSubtitle(item.getFoodId()));
            challengeViewHolder.subtextText.setVisibility(View.VISIBLE);
        }

        // A zero resource id, whether from the hide setting or from getFodmapDrawable, hides the
        // icon instead of drawing it.
        int iconRes = AppSettings.shouldHideFodmapIcon() ? 0 : Challenge.getFodmapDrawable(item.getFoodId());
        if(iconRes != 0) {
            challengeViewHolder.iconImage.setImageDrawable(this.context.getResources().getDrawable(iconRes, null));
            challengeViewHolder.iconImage.setVisibility(View.VISIBLE);
        } else {
            challengeViewHolder.iconImage.setVisibility(View.GONE);
        }

        challengeViewHolder.subtextText.setVisibility(this.isPartnerSite ? View.GONE : View.VISIBLE);
        challengeViewHolder.scheduledText.setVisibility(View.GONE);
        challengeViewHolder.scheduleIcon.setVisibility(View.GONE);
        challengeViewHolder.deleteScheduleIcon.setVisibility(View.GONE);
        boolean found = false;

        // Show the first upcoming schedule that matches this item
        int j;
        // scheduled_on is compared as epoch milliseconds against the current time. The date
        // pattern follows the device's 24-hour setting: hours 0 to 23, or 1 to 12 with an AM/PM
        // marker.
        for(j = 0; j < size && !found; ++j) {
            ScheduledChallenge challenge = this.scheduledChallenges.get(j);
            Date now = Calendar.getInstance().getTime();
            Date scheduledDate = new Date(challenge.scheduled_on);
            SimpleDateFormat dateFormat = is24HourFormat ? new SimpleDateFormat("EEE, d MMM HH:mm") : new SimpleDateFormat("EEE, d MMM h:mm aa");
            String scDate = dateFormat.format(new Date(challenge.scheduled_on));
            String scrText = this.context.getString(R.string.challenge_scheduled);
            // A schedule matches when its food_id equals the card's and its time is still in the
            // future. The text is the scheduled string, a space, then the formatted date.
            if(challenge.food_id == item.getFoodId() && scheduledDate.after(now)) {
                TextView scheduledView = challengeViewHolder.scheduledText;
                String format = "%s %s";
                Object[] args = new Object[]{scrText, scDate};
                String text = String.format(format, Arrays.copyOf(args, 2));
                scheduledView.setText(text);
                challengeViewHolder.scheduledText.setVisibility(View.VISIBLE);
                challengeViewHolder.scheduleIcon.setVisibility(View.VISIBLE);
                challengeViewHolder.deleteScheduleIcon.setVisibility(View.VISIBLE);
                found = true;
            } else if(item.getFoodId() == Challenge.CUSTOM_FOOD_ID && challenge.food_id == -1) {
                if(scheduledDate.after(now)) {
                    TextView scheduledView = challengeViewHolder.scheduledText;
                    String format = "%s%s (%s)";
                    Object[] args = new Object[]{scrText, scDate, challenge.label};
                    String text = String.format(format, Arrays.copyOf(args, 3));
                    scheduledView.setText(text);
                    challengeViewHolder.scheduledText.setVisibility(View.VISIBLE);
                    challengeViewHolder.scheduleIcon.setVisibility(View.VISIBLE);
                    challengeViewHolder.deleteScheduleIcon.setVisibility(View.VISIBLE);
                    found = true;
                } else {
                    // A past custom schedule leaves found false, so the scan moves on to later
                    // entries.
                    found = false;
                }
            }
        }

        ChallengeListAdapter adapter = this;
        // The delete icon is wired on every bind, even while hidden, capturing this item and
        // holder.
        challengeViewHolder.deleteScheduleIcon.setOnClickListener((view) -> ChallengeListAdapter.onRemoveClicked(item, adapter, challengeViewHolder, view));
    }
}
