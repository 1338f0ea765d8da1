/*
 * Callback for being told that logged period data has changed.
 */
package app.fragments;

public interface PeriodChangeListener {
	void onPeriodChanged();
}
