/*
 * Builds the list of challenge foods for expandable rows, one ChallengeItem per food id, choosing
 * the ids from the user's settings. One specific organization name gets four fixed ids, and every
 * other organization gets five. create also keeps the newest list in the static INSTANCE field.
 */
package app.challenge;

import android.content.Context;

import com.prirovo.pressdemo.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class FodmapChallengeList  {
    static FodmapChallengeList INSTANCE;

    List<ChallengeItem> challengeFoods = new ArrayList<>();

    public FodmapChallengeList(Context context) {
        if(AppSettings.getOrganizationName().equals("McMaster University Medical Centre")) {
            challengeFoods.add(new ChallengeItem(-9));
            challengeFoods.add(new ChallengeItem(-10));
            challengeFoods.add(new ChallengeItem(-8));
            challengeFoods.add(new ChallengeItem(-7));
        } else {
            // When alternative thresholds are on, these three ids come ahead of the standard five,
            // so the list holds eight items instead of five.
            if(AppSettings.useAltThresholds()) {
                challengeFoods.add(new ChallengeItem(-12));
                challengeFoods.add(new ChallengeItem(-11));
                challengeFoods.add(new ChallengeItem(-13));
            }

            challengeFoods.add(new ChallengeItem(-9));
            challengeFoods.add(new ChallengeItem(-10));
            challengeFoods.add(new ChallengeItem(-7));
            challengeFoods.add(new ChallengeItem(-8));
            challengeFoods.add(new ChallengeItem(-6));
        }
    }

    public static FodmapChallengeList create(Context context) {
        return INSTANCE = new FodmapChallengeList(context);
    }

    public List<ChallengeItem> getFoods() {
        return challengeFoods;
    }
}
