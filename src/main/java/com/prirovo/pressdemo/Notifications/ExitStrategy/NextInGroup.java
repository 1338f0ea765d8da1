/*
 * Exit strategy that advances a per-group stage counter and, when a further message exists,
 * rewrites the exiting notification's text so it stays scheduled; otherwise the notification is
 * dismissed. onExit reads the stage from NotificationScheduler and stores the incremented value as
 * a user preference. It then picks the matching entry of the group's string-array resource and
 * saves the notification through NotificationAdapter. The group number and a TriggerStrategy
 * travel through parcels.
 */
package com.prirovo.pressdemo.Notifications.ExitStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.UserPref;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.TriggerStrategy;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.database.NotificationAdapter;
import app.database.UserPrefRepository;
import app.fragments.ResourceMappings;
import app.notification.NotificationScheduler;
import app.notification.ScheduledNotification;

import java.text.MessageFormat;

public class NextInGroup implements ExitStrategy
{
  private final int group;
  private final TriggerStrategy trigger_strategy;

  public NextInGroup(int group, TriggerStrategy triggerStrategy){
    this.group = group;
    trigger_strategy = triggerStrategy;
  }

  public static final Parcelable.Creator<NextInGroup> CREATOR = new Parcelable.Creator<NextInGroup>() {
    @Override
    public NextInGroup createFromParcel(Parcel parcel) {
      return new NextInGroup(parcel);
    }

    @Override
    public NextInGroup[] newArray(int i) {
      return new NextInGroup[i];
    }
  };

  @Override
  public int describeContents()
  {
    return 0;
  }

  /**
   * Writes group, then the trigger strategy; the Parcel constructor reads them in the same order,
   * so the two must change together.
   */
  @Override
  public void writeToParcel(Parcel parcel, int i)
  {
    parcel.writeInt(group);
    parcel.writeParcelable(trigger_strategy, i);
  }

  public NextInGroup(Parcel parcel){
    group = parcel.readInt();
    trigger_strategy = parcel.readParcelable(TriggerStrategy.class.getClassLoader());
  }

  @Override
  public void onExit(int id){
    NotificationAdapter adapter = new NotificationAdapter();
    UserPrefRepository u_repo = new UserPrefRepository();
    boolean updated = false;

    try{
      int counter_index = new NotificationScheduler().getStageIndex(group);
      // A result of -1 means the group has no stage, which skips straight to the dismissal in
      // finally.
      if (counter_index != -1) // exists
      {
        UserPref stage = u_repo.getPref(AppSettings.getUserId(), group);
        // The stage is advanced and stored before the message check, so it moves on even when the
        // notification ends up dismissed.
        int new_id = counter_index + 1;
        if (stage == null)
        {
          UserPref userPref = new UserPref(group, AppSettings.getUserId(), System.currentTimeMillis(), Integer.toString(new_id));
          u_repo.insertPref(userPref, false);
        }
        else
        {
          AppSettings.setUserPref(group, Integer.toString(new_id));
        }

        String[] messages = CustomApplication.getAppContext().getResources().getStringArray(ResourceMappings.RESOURCE_BY_DAY.get(group));

        ScheduledNotification notification = adapter.getNotification(id);
        // Example: stage 2 with five messages gives new_id 3, so messages[3] is formatted and
        // saved; stage 4 gives new_id 5, which is out of range, so the notification is dismissed.
        // A repeatType of 0 also leads to dismissal.
        if (new_id < messages.length && notification.repeatType != 0)
        {
          notification.text = new MessageFormat(messages[new_id]).format(AppUtils.getFormatArgs());
          adapter.updateNotification(id, notification);
          updated = true;
        }

        if (updated)
          return;
      }
    } catch (NumberFormatException | NullPointerException e) {
      // A bad number or a null, such as a missing notification or resource mapping, is recorded to
      // Crashlytics instead of being thrown, and finally still dismisses.
      FirebaseCrashlytics.getInstance().recordException(e);
    } finally {
      // an updated notification stays scheduled with its next message
      if (!updated)
        ScheduledNotification.dismiss(CustomApplication.getAppContext(), id);
    }
  }
}
