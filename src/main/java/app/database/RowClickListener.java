/*
 * Keeps the row state captured when the listener is created: owner, checked flag, log times,
 * holder and preferences. On click it passes that state and the clicked view to
 * DialogStyles.dispatchRowClick, so the click acts on that state.
 */
package app.database;

import android.content.SharedPreferences;
import android.view.View;

public final class RowClickListener implements View.OnClickListener {
	
	public final DialogStyles owner;
	public final boolean checked;
	public final Long loggedOn;
	public final long ms;
	public final DialogStyles.RowViewHolder holder;
	public final SharedPreferences prefs;

	public RowClickListener(DialogStyles owner, boolean checked, Long loggedOn, long ms, DialogStyles.RowViewHolder holder, SharedPreferences userPreferences) { 
		this.owner = owner;
		this.checked = checked;
		this.loggedOn = loggedOn;
		this.ms = ms;
		this.holder = holder;
		this.prefs = userPreferences;
	}
	
	public final void onClick(View view) {   
		DialogStyles.dispatchRowClick(owner, checked, loggedOn, ms, holder, prefs, view);
	}
}
