package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.google.android.material.textfield.TextInputEditText;

import app.database.AccountDeleteAdapter;

public final class DeleteAccountFragment extends Fragment {

      private MainActivity activity;

      /**
       * Static factory holder, used as DeleteAccountFragment.Companion.newInstance().
       */
      public static final Companion Companion = new Companion();

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Kept so the static handlers can reach the activity through the fragment; the cast
            // throws if the host is not a MainActivity.
            activity = (MainActivity) getActivity();

            View root = inflater.inflate(R.layout.fragment_delete_account, container, false);

            RelativeLayout loading_container = root.findViewById(R.id.loading_view);
            TextInputEditText code_input = root.findViewById(R.id.codeInput);
            AppCompatButton delete_button = root.findViewById(R.id.delete_account_button);
            TextView cancel_button = root.findViewById(R.id.cancel_delete_account);

            DeleteAccountFragment fragment = this;
            delete_button.setOnClickListener(v -> onDeleteClick(code_input, fragment, loading_container, v));
            cancel_button.setOnClickListener(v -> onCancelClick(fragment, v));

            return root;
      }

      /* ----------------- listeners ----------------- */

      private static void onCancelClick(DeleteAccountFragment fragment, View view) {
            // activity is null until onCreateView has run, in which case cancel does nothing.
            MainActivity activity = fragment.activity;
            if (activity != null) {
                  activity.onBackPressed();
            }
      }

      private static void onDeleteClick(TextInputEditText code_input, DeleteAccountFragment fragment, RelativeLayout loading_container, View view) {

            // Counts the characters entered: "1234567" (7) is silently ignored, "12345678" is
            // sent.
            if (code_input.length() == 8) {
                  AccountDeleteAdapter delete_adapter = new AccountDeleteAdapter(fragment.activity);
                  delete_adapter.requestDeleteWithToken(String.valueOf(code_input.getText()));
                  // The overlay is shown once the request is issued; nothing in this class hides
                  // it again.
                  loading_container.setVisibility(View.VISIBLE);
            }
      }

      /* ----------------- companion object ----------------- */

      public static final class Companion {
            private Companion() {
            }

            public final DeleteAccountFragment newInstance() {
                  return new DeleteAccountFragment();
            }
      }
}
