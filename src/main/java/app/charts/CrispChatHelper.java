/*
 * Copies the signed-in user's identity and app details into the Crisp chat session, then either
 * opens the chat screen or pushes a session event. Both entry points call updateSession first so
 * the session data is current. The class holds no state and is reached through INSTANCE.
 */
package app.charts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prirovo.pressdemo.AppSettings;

import im.crisp.client.ChatActivity;
import im.crisp.client.Crisp;
import im.crisp.client.data.SessionEvent;

public final class CrispChatHelper {

    public static final CrispChatHelper INSTANCE = new CrispChatHelper();

    private CrispChatHelper() {}

    public final void openChat(Activity activity) {
        updateSession(activity);
        activity.startActivity(new Intent(activity, ChatActivity.class));
    }

    public final void sendSessionEvent(Activity activity, SessionEvent event) {
        updateSession(activity);
        Crisp.pushSessionEvent(event);
    }

    public final void updateSession(Context context) {
        int uid = AppSettings.getUserId();
        // With a user id of -1 nothing is set, but openChat and sendSessionEvent still go ahead.
        if (uid == -1) return;

        Crisp.setTokenID("AppUser" + uid);
        Crisp.setUserEmail(AppSettings.getUserEmail());

        final String nickname = AppSettings.getUserName();
        Crisp.setUserNickname(nickname != null ? nickname : "unknown");

        Crisp.setSessionInt("uid", uid);
        Crisp.setSessionString("platform", "Android");
        Crisp.setSessionString("app_version", "v6.8.5");
        Crisp.setSessionInt("did", AppSettings.getDeviceId());
        Crisp.setSessionSegment("app");

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The firmware version comes from the default SharedPreferences, with "not set" when the
        // key is absent.
        final String fw = sp.getString("fw_version", "not set");
        Crisp.setSessionString("fw_version", fw != null ? fw : "unknown");
    }
}
