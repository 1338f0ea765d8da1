/*
 * Shows a toast centered on screen using a custom layout whose text view displays the message.
 * Text and duration are fixed at construction, and the same message can be shown any number of
 * times.
 */
package app.charts;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prirovo.pressdemo.R;

public class ToastMessage {
    String text;
    int duration;

    public ToastMessage(String text, int duration ){
        this.text = text;
        this.duration = duration;
    }

    public void show(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView toastText = (TextView) layout.findViewById(R.id.toast_text);
        toastText.setText(text);
        Toast toast = new Toast(activity);
        // duration goes straight to setDuration, which expects Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(layout);
        toast.show();
    }
}
