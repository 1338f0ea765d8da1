/*
 * Restarts a VideoView once its media is prepared and makes the player loop, so the clip replays
 * without end.
 */
package app.firmware;

import android.media.MediaPlayer;
import android.widget.VideoView;

class LoopingVideoListener implements MediaPlayer.OnPreparedListener {
    final VideoView view;

    LoopingVideoListener(VideoView view) {
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        view.start();
        mp.setLooping(true);
    }
}
