// Stand-in for the Crisp chat SDK (im.crisp.client), written for this project: there is no chat service here; it keeps what the app sets.
package im.crisp.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import im.crisp.client.data.SessionEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the website id, the user's details, session data and pushed events for a chat that is not there. */
public final class Crisp {
    private static Context context;
    private static String websiteId;
    private static String tokenId;
    private static String userEmail;
    private static String userNickname;
    private static String sessionSegment;
    private static final Map<String, Object> sessionData = new LinkedHashMap<>();
    private static final List<SessionEvent> sessionEvents = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Crisp() {
    }

    public static void configure(Context appContext, String id) {
        context = appContext.getApplicationContext();
        websiteId = id;
    }

    public static Context getContext() {
        return context;
    }

    public static void setTokenID(String id) {
        tokenId = id;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserNickname(String nickname) {
        userNickname = nickname;
    }

    public static synchronized void setSessionInt(String key, int value) {
        sessionData.put(key, value);
    }

    public static synchronized void setSessionString(String key, String value) {
        sessionData.put(key, value);
    }

    public static void setSessionSegment(String segment) {
        sessionSegment = segment;
    }

    public static synchronized void pushSessionEvent(SessionEvent event) {
        sessionEvents.add(event);
    }

    /** What the chat screen shows of the session: the user, then the session data, one "key: value" a line. */
    static synchronized String describeSession() {
        StringBuilder sb = new StringBuilder();
        sb.append("email: ").append(userEmail).append('\n').append("nickname: ").append(userNickname).append('\n');
        sb.append("token: ").append(tokenId).append('\n').append("segment: ").append(sessionSegment).append('\n');
        for (Map.Entry<String, Object> entry : sessionData.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        return sb.toString().trim();
    }

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
