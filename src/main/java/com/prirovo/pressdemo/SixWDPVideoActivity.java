/*
 * Plays one of three fixed YouTube videos, chosen by the "position" intent extra, under a matching
 * title, and closes when its button is pressed.
 */
package com.prirovo.pressdemo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class SixWDPVideoActivity extends AppCompatActivity {

    private int videoIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );

        // Defaults to 0 when the extra is missing, which selects the baseline video.
        this.videoIndex = getIntent().getIntExtra("position", 0);
        setContentView(R.layout.activity_video_container);

        TextView title = (TextView) findViewById( R.id.video_title );

        String videoId;
        // Only 1 and 2 select other videos; any other value, including negatives, falls through to
        // the baseline video.
        if (videoIndex == 1) {
            title.setText( "Reset Video" );
            videoId = "lArNGO5X1y8";
        } else if (videoIndex == 2) {
            title.setText( "Discovery Video" );
            videoId = "wPd0JmA8--0";
        } else {
            title.setText( "Baseline Video" );
            videoId = "6J71RlFepxU";
        }
        YouTubePlayerView youTubePlayerView = findViewById( R.id.youtube_player_view );
        // Registered as a lifecycle observer so the player follows the activity's lifecycle.
        getLifecycle().addObserver(youTubePlayerView);

        String id = videoId;
        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                // Loads the chosen video from 0 seconds once the player reports it is ready.
                youTubePlayer.loadVideo(id, 0);
            }
        });

        AppCompatButton closeVideoBtn = findViewById( R.id.activity_button_positive );
        closeVideoBtn.setOnClickListener(v -> closeActivity( v ));
    }

    private void closeActivity(@NonNull final View view) {
        finish();
    }
}
