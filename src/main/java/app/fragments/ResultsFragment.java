/*
 * Shows the user's challenge results grouped by label in a RecyclerView. On view creation and on
 * resume, it turns pending challenges that have enough tests into stored results. It then marks
 * stored results computed with method 0 whose recomputed method-1 value differs, so they can be
 * recalculated one at a time from the list or all at once from a dialog shown once. Every change
 * is written to the result store and uploaded, and the list is rebuilt from the store.
 */
package app.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.challenge.ChallengeHelper;
import app.challenge.ChallengeResultsAdapter;
import app.database.BreathLogRepo;
import app.database.ChallengeAdapter;
import app.database.ChallengeResultStore;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.ChallengeResult;
import com.prirovo.pressdemo.DataTypes.Test;
import com.prirovo.pressdemo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

public class ResultsFragment extends Fragment {

	/**
	 * Set only by newInstance. A weak reference, so the fragment does not keep the pager alive.
	 */
	WeakReference<ViewPager> pagerRef;
	/**
	 * Creation times of results found recalculable. markRecalculable appends to it and never
	 * clears it, and recalculateAll walks it.
	 */
	List<Long> recalculableIds = new ArrayList<>();
	/**
	 * Rereads the stored result and acts only if it still uses method 0. It recomputes from that
	 * challenge's tests and asks the user to confirm only when the new result uses method 1 and
	 * the value differs. Values are shown divided by 10, so a stored 123 is passed as 12.3.
	 * Confirming stores, uploads and rebuilds the list.
	 */
	RecalculateListener recalcListener = new RecalculateListener() {
		@Override
		public void onRecalculate(long challengeCreatedOn) {
			Log.d("ResultsFragment", "recalculateChallengeResult" + challengeCreatedOn);

			ChallengeResultStore crStore = new ChallengeResultStore();
			ChallengeResult existingResult = crStore.getResult(challengeCreatedOn);

			if (existingResult == null || existingResult.cr_method != 0)
				return;

			BreathLogRepo testsStore = new BreathLogRepo();
			int userId = AppSettings.getUserId();
			final List<Test> tests = testsStore.fetchTests(userId, challengeCreatedOn);
			ChallengeResult newResult = new ChallengeResult(userId, challengeCreatedOn, tests);

			if (newResult.cr_method == 1 && existingResult.result != newResult.result) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.recalculation_single_dialog_title)
						.setMessage(String.format(getActivity().getString(R.string.recalculation_single_dialog_message), existingResult.result / 10f, newResult.result / 10f))
						.setPositiveButton(R.string.recalculation_single_dialog_btn_update, (dialog, which) -> {
							crStore.insertResult(newResult);
							crStore.upload();
							refreshResults();
						})
						.setNegativeButton(R.string.recalculation_single_dialog_btn_cancel, null)
						.show();
			}
		}
	};
	View rootView;
	private RecyclerView resultsList;

	private void returnToFirstPage(View view) {
		if (pagerRef != null) {
			pagerRef.get().setCurrentItem(0);
		}
	}

	public static ResultsFragment newInstance(ViewPager viewPager) {
		ResultsFragment fragment = new ResultsFragment();

		fragment.pagerRef = new WeakReference<>(viewPager);
		return fragment;
	}

	/**
	 * Turns each pending challenge, except the active one, into a result once it has enough tests
	 * over a long enough span. Normally that means 7 tests spanning 7,200,000 ms. In short mode it
	 * means 6 tests spanning 5,400,000 ms. A challenge with food_id -7 needs 5 tests in either
	 * mode. The span is the last fetched test's time minus the first's, so 7 tests at 0 and
	 * 7,500,000 ms qualify. An upload runs even if nothing was added. Returns whether anything was
	 * inserted.
	 */
	private boolean addNewChallenges(ChallengeResultStore crStore) {
		final Challenge activeChallenge = ChallengeHelper.INSTANCE.getChallenge();
		ChallengeAdapter challengeAdapter = new ChallengeAdapter();
		BreathLogRepo testsStore = new BreathLogRepo();
		boolean added = false;

		List<Long> unfinished = challengeAdapter.getPendingCreatedTimes(AppSettings.getUserId());
		for (long createdOn : unfinished) {
			if (activeChallenge != null && createdOn == activeChallenge.challenge_created_on)
				continue;

			List<Test> tests = testsStore.fetchTests(AppSettings.getUserId(), createdOn);

			int minTests = 7;
			long duration = 2 * 60 * 60 * 1000;
			if (AppSettings.isShortChallengeMode()) {
				minTests = 6;
				duration = 90 * 60 * 1000;
			}

			Challenge c = challengeAdapter.getChallenge(createdOn);
			if (c != null && c.food_id == -7)
				minTests = 5;

			if (tests.size() >= minTests && tests.get(tests.size() - 1).test_created_on - tests.get(0).test_created_on >= duration) {
				crStore.insertResult(new ChallengeResult(AppSettings.getUserId(), createdOn, tests));
				added = true;
			}
		}

		crStore.upload();
		return added;
	}

	/**
	 * Walks the labels in sorted key order and recomputes each method-0 result from its tests. It
	 * sets can_recalculate on the result objects inside the passed map, so the adapter built from
	 * that map sees the flag.
	 */
	public void markRecalculable(SortedMap<String, List<ChallengeResult>> resultsByLabel) {
		Object[] labels = resultsByLabel.keySet().toArray();
		int userId = AppSettings.getUserId();
		BreathLogRepo testsStore = new BreathLogRepo();

		for (int lc = 0; lc < resultsByLabel.size(); lc++) {
			String label = (String) labels[lc];
			List<ChallengeResult> results = resultsByLabel.get(label);

			for (int c = 0; c < results.size(); c++) {
				if (results.get(c).cr_method != 0)
					continue;

				List<Test> tests = testsStore.fetchTests(userId, results.get(c).challenge_created_on);
				ChallengeResult updatedResult = new ChallengeResult(userId, results.get(c).challenge_created_on, tests);
				if (updatedResult.cr_method == 1 && results.get(c).result != updatedResult.result) {
					resultsByLabel.get(label).get(c).can_recalculate = true;
					recalculableIds.add(results.get(c).challenge_created_on);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_results, container, false);

		ChallengeResultStore crStore = new ChallengeResultStore();
		// The return value is not needed here, because the list is built from the store just
		// afterwards.
		addNewChallenges(crStore);
		final CardView noResults = (CardView) rootView.findViewById(R.id.no_results);
		SortedMap<String, List<ChallengeResult>> resultsByLabel = crStore.getResultsByLabel();
		markRecalculable(resultsByLabel);

		// The recalculate-all prompt appears at most once per install, and never in short mode.
		// The flag is written right after the dialog opens, whichever button is then chosen.
		if (!AppSettings.isShortChallengeMode()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			boolean alreadyShown = prefs.getBoolean("challenge_recalculation_shown", false);

			if (!alreadyShown && recalculableIds.size() > 0) {
				showRecalculateAllDialog();
				prefs.edit().putBoolean("challenge_recalculation_shown", true).apply();
			}
		}

		if (resultsByLabel.size() > 0) {
			noResults.setVisibility(View.GONE);
		} else {
			noResults.setVisibility(View.VISIBLE);

			AppCompatButton takeChallengeButton = rootView.findViewById(R.id.button_take_challenge);
			// With no results, this button sends the pager back to its first page.
			takeChallengeButton.setOnClickListener(v -> returnToFirstPage(v));
		}


		resultsList = rootView.findViewById(R.id.food_challenges_results_rv);
		ChallengeResultsAdapter resultsAdapter = new ChallengeResultsAdapter((AppCompatActivity) requireActivity(), resultsByLabel, recalcListener);
		resultsList.setAdapter(resultsAdapter);
		resultsList.setLayoutManager(new LinearLayoutManager(requireContext()));


		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the adapter when the view is destroyed lets the RecyclerView release it.
		resultsList.setAdapter(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		ChallengeResultStore store = new ChallengeResultStore();
		// The list is rebuilt only when new results were inserted since the last check.
		boolean added = addNewChallenges(store);
		if (added)
			refreshResults();
	}

	/**
	 * Rechecks each marked id against the store, since a result may have been updated after it was
	 * marked. It then writes the changed results, uploads once and rebuilds the list.
	 */
	public void recalculateAll() {
		ChallengeResultStore crStore = new ChallengeResultStore();
		BreathLogRepo testStore = new BreathLogRepo();
		int userId = AppSettings.getUserId();

		for (long clientId : recalculableIds) {
			ChallengeResult existingResult = crStore.getResult(clientId);
			if (existingResult == null || existingResult.cr_method != 0)
				continue;

			List<Test> tests = testStore.fetchTests(userId, clientId);
			ChallengeResult newResult = new ChallengeResult(userId, clientId, tests);
			if (newResult.cr_method == 1 && existingResult.result != newResult.result) {
				crStore.insertResult(newResult);
			}
		}

		crStore.upload();
		refreshResults();
	}

	public void showRecalculateAllDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.recalculation_all_dialog_title)
				.setMessage(R.string.recalculation_all_dialog_message)
				.setPositiveButton(R.string.recalculation_all_dialog_btn_update_all, this::onRecalculateAllConfirmed)
				.setNegativeButton(R.string.recalculation_all_dialog_btn_update_later, null)
				.show();
	}

	/**
	 * Needs resultsList to be set, so it can run only after onCreateView. It builds a fresh
	 * adapter and layout manager from the store's current data.
	 */
	public void refreshResults() {
		SortedMap<String, List<ChallengeResult>> resultsByLabel = new ChallengeResultStore().getResultsByLabel();
		markRecalculable(resultsByLabel);
		ChallengeResultsAdapter resultsAdapter = new ChallengeResultsAdapter((AppCompatActivity) requireActivity(), resultsByLabel, recalcListener);
		resultsList.setAdapter(resultsAdapter);
		resultsList.setLayoutManager(new LinearLayoutManager(requireContext()));
	}

	private void onRecalculateAllConfirmed(DialogInterface dialog, int which) {
		recalculateAll();
	}

	public interface RecalculateListener {
		void onRecalculate(long challengeCreatedOn);
	}
}
