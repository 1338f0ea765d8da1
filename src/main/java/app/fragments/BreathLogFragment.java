/*
 * Shows one of three breath-log screens, chosen by a 1-based section number passed in the
 * arguments, and plays a looping video on that screen. newInstance stores the number in the
 * argument Bundle. onCreateView reads the number, shows the matching screen and hides the other
 * two, then points that screen's VideoView at a bundled video. When the player is prepared, a
 * helper restarts playback and turns looping on.
 */
package app.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.R;

public class BreathLogFragment extends Fragment {

    /**
     * The key "section_number" must match the one onCreateView reads back.
     */
    public static BreathLogFragment newInstance(int sectionNumber) {
        BreathLogFragment fragment = new BreathLogFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_breath_log_6wp, container, false);

        // All three screens are looked up before the branch, so the inflated layout must contain
        // every id, even though only one screen is shown.
        LinearLayout screen2 = (LinearLayout) rootView.findViewById(R.id.breath_log_screen2);
        LinearLayout screen3 = (LinearLayout) rootView.findViewById(R.id.breath_log_screen3);
        LinearLayout screen4 = (LinearLayout) rootView.findViewById(R.id.breath_log_screen4);

        // Throws if the fragment was created without arguments. Positions past 2 have no branch, so
        // every screen then keeps its layout visibility.
        int position = getArguments().getInt("section_number") - 1;
        // This logs the zero-based position, one less than the section number that was passed in.
        Log.d("FM", "♠ Section " + position);
        if (position == 0) {
            screen2.setVisibility(View.VISIBLE);
            screen3.setVisibility(View.GONE);
            screen4.setVisibility(View.GONE);
            VideoView animation1 = (VideoView) rootView.findViewById(R.id.animation1);
            // The android.resource URI is built from this app's own package name plus a fixed
            // numeric path, so it resolves inside this package only.
            animation1.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName()
                    + "/2131755012"));
            // VideoView defers start until the media is prepared. The prepared listener then
            // starts it again and sets looping on the MediaPlayer, which only exists at that
            // point.
            animation1.start();
            animation1.setOnPreparedListener(
                    mediaPlayer -> loopVideo1(animation1, mediaPlayer)
            );
        } else if (position == 1) {
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.VISIBLE);
            screen4.setVisibility(View.GONE);
            VideoView animation2 = (VideoView) rootView.findViewById(R.id.animation2);
            animation2.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName()
                    + "/2131755013"));
            animation2.start();
            animation2.setOnPreparedListener(
                    mediaPlayer -> loopVideo2(animation2, mediaPlayer)
            );
        } else if (position == 2) {
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.GONE);
            screen4.setVisibility(View.VISIBLE);
            VideoView animation3 = (VideoView) rootView.findViewById(R.id.animation3);
            animation3.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName()
                    + "/2131755014"));
            animation3.start();
            animation3.setOnPreparedListener(
                    mediaPlayer -> loopVideo3(animation3, mediaPlayer)
            );
        }
        return rootView;
    }

    /**
     * The three helpers have the same body. Each restarts the view and makes the prepared player
     * repeat, so the clip loops without a completion listener.
     */
    private static void loopVideo1(VideoView v, MediaPlayer mp) {
        v.start();
        mp.setLooping(true);
    }

    private static void loopVideo2(VideoView v, MediaPlayer mp) {
        v.start();
        mp.setLooping(true);
    }

    private static void loopVideo3(VideoView v, MediaPlayer mp) {
        v.start();
        mp.setLooping(true);
    }
}
