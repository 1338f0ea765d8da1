// Stand-in for the Crisp chat SDK (im.crisp.client), written for this project: there is no chat service here; it keeps what the app sets.
package im.crisp.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/** Opens in place of the chat screen: says that chat is not available and shows the session the app set. */
public class ChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText("Chat is not available in this build.\n\n" + Crisp.describeSession());
        setContentView(text);
    }
}
