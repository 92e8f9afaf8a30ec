/*
 * Shows a list of match records that is re-fetched at a fixed interval with the login and password
 * passed in, filtered by the user's menu choices. onStart calls schedule(), whose TimerTask starts
 * a FetchThread at once and then every mTime ms. Each fetch replaces mRecords and calls
 * sortRecords(), which narrows mRecords into mSortRecords through the mCheckBetfair flag and then
 * into mPowerSortRecords through the PREF_SORT threshold before giving the result to a new
 * adapter. The menu handlers write the flag and the PREF_SORT mode to shared preferences, and
 * sortRecords and onPrepareOptionsMenu read them back from there. onPause stops the task and saves
 * the current list through RecordJSONSerializer.
 */
package com.example.nextgoal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.example.Utils.GoalFetcher;
import com.example.Utils.RecordJSONSerializer;
import com.example.model.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends VisibleFragment {

	public static final String TAG = "MainFragment";
	public static final String PREF_ONLY_BETFAIR_CHECK = "onlyBetfairCheck";
	/**
	 * Holds the mode 1 to 4: 1 keeps every record, and 2, 3 and 4 apply the thresholds stored
	 * under PREF_VALUES_SORT1, PREF_VALUES_SORT2 and PREF_VALUES_SORT3.
	 */
	public static final String PREF_SORT = "values_of_sort";
	public static final String PREF_VALUES_SORT1 = "quick_values_of_power1";
	public static final String PREF_VALUES_SORT2 = "quick_values_of_power2";
	public static final String PREF_VALUES_SORT3 = "quick_values_of_power3";
	/**
	 * Period in ms between fetches; schedule() starts the repeating task only when this is above
	 * zero.
	 */
	private long mTime;
	private String mLogin;
	private String mPassword;
	/**
	 * mRecords is the last fetch, mSortRecords is that list after the mCheckBetfair filter, and
	 * mPowerSortRecords is what the adapter shows after the threshold; sortRecords rebuilds the
	 * last two in place.
	 */
	List<Record> mRecords;
	List<Record> mSortRecords;
	List<Record> mPowerSortRecords;
	private RecordJSONSerializer mSerializer;
	private static final String FILENAME = "nextgoal.json";
	private RecyclerView mRecyclerView;
	private ProgressBar mProgressBar;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private SharedPreferences prefs;
	boolean mCheckBetfair;
	public static final String EXTRA_LOGIN = "com.nextgoal.login";
	public static final String EXTRA_PASSWORD = "com.nextgoal.password";
	
	/**
	 * onCreate reads both credentials back from the arguments, so the fragment needs arguments
	 * like the ones set here.
	 */
	public static MainFragment newInstance(String login, String password) {
		Bundle args = new Bundle();
		args.putString(EXTRA_LOGIN, login);
		args.putString(EXTRA_PASSWORD, password);
		MainFragment fragment = new MainFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// With readAgain false, the XML defaults are written only if they have not been applied
		// before, so user changes are kept.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// 60000 ms, so one fetch a minute.
		mTime = 60000;
		mCheckBetfair = prefs.getBoolean(PREF_ONLY_BETFAIR_CHECK, false);
		mLogin = getArguments().getString(EXTRA_LOGIN);
		mPassword = getArguments().getString(EXTRA_PASSWORD);
		mSerializer = new RecordJSONSerializer(getActivity(), FILENAME);
		mSortRecords = new ArrayList<Record>();
		mPowerSortRecords = new ArrayList<Record>();
		mRecords = new ArrayList<Record>();
		// One Timer serves the whole life of the fragment; onPause cancels only its task, so
		// onStart can schedule on the same Timer again.
		mTimer = new Timer();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_main, parent, false);
		mRecyclerView = v.findViewById(R.id.my_recycler_view);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getApplicationContext(), DividerItemDecoration.VERTICAL));
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mProgressBar = v.findViewById(R.id.recyclerProgressBar);
		// Stays visible until the first fetch finishes and onPostExecute hides it.
		mProgressBar.setVisibility(View.VISIBLE);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_menu, menu);
		MenuItem checkedBetfair = menu.findItem(R.id.only_betfair);
		checkedBetfair.setChecked(mCheckBetfair);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences.Editor editor = prefs.edit();
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent i = new Intent(getActivity(), PrefsActivity.class);
			startActivity(i);
			return true;
		case R.id.only_betfair:
			// Both branches flip the flag, save it with checkBetfair() and refilter, so the menu
			// check, the stored preference and the list stay in step.
			if (mCheckBetfair == true) {
				mCheckBetfair = false;
				item.setChecked(mCheckBetfair);
				checkBetfair();
				sortRecords();
				return true;
			} else {
				mCheckBetfair = true;
				item.setChecked(mCheckBetfair);
				checkBetfair();
				sortRecords();
				return true;
			}
		// Each of the four sort items stores its mode number; onPrepareOptionsMenu maps the same
		// numbers back to a checked item.
		case R.id.sort:
			item.setChecked(true);
			editor.putInt(PREF_SORT, 1);
			editor.apply();
			sortRecords();
			return true;
		case R.id.sort_1:
			item.setChecked(true);
			editor.putInt(PREF_SORT, 2);
			editor.apply();
			sortRecords();
			return true;
		case R.id.sort_2:
			item.setChecked(true);
			editor.putInt(PREF_SORT, 3);
			editor.apply();
			sortRecords();
			return true;
		case R.id.sort_3:
			item.setChecked(true);
			editor.putInt(PREF_SORT, 4);
			editor.apply();
			sortRecords();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		int sortValues = prefs.getInt(PREF_SORT, 1);

		// Uses the same defaults as sortRecords, so the threshold in each title is the one that
		// gets applied.
		String sort1Title = String.valueOf(prefs.getInt(PREF_VALUES_SORT1, 50));
		String sort2Title = String.valueOf(prefs.getInt(PREF_VALUES_SORT2, 70));
		String sort3Title = String.valueOf(prefs.getInt(PREF_VALUES_SORT3, 90));

		// The string is used as a format with one placeholder; with the default 70 the second
		// item's title shows 70.
		String title = getResources().getString(R.string.quick_sort_title);
		String title1 = String.format(title, sort1Title);
		String title2 = String.format(title, sort2Title);
		String title3 = String.format(title, sort3Title);

		MenuItem sort = menu.findItem(R.id.sort);
		MenuItem sort1 = menu.findItem(R.id.sort_1);
		MenuItem sort2 = menu.findItem(R.id.sort_2);
		MenuItem sort3 = menu.findItem(R.id.sort_3);

		sort1.setTitle(title1);
		sort2.setTitle(title2);
		sort3.setTitle(title3);

		// A stored mode outside 1 to 4 leaves no sort item checked.
		switch (sortValues) {
		case 1:
			sort.setChecked(true);
			break;
		case 2:
			sort1.setChecked(true);
			break;
		case 3:
			sort2.setChecked(true);
			break;
		case 4:
			sort3.setChecked(true);
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		schedule();
		// Makes onPrepareOptionsMenu run again, so titles pick up thresholds changed in the
		// settings screen; sortRecords then redraws whatever mRecords holds, which is empty before
		// the first fetch.
		getActivity().invalidateOptionsMenu();
		sortRecords();
	}

	@Override
	public void onPause() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		
		
		// Saves the list after the mCheckBetfair filter but before the threshold, or the full list
		// when the flag is off.
		if (mCheckBetfair == true) {
			saveNotifRecords(mSortRecords);
		} else saveNotifRecords(mRecords);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Discards any scheduled task and ends the Timer's thread; the Timer cannot be used again
		// after this.
		mTimer.cancel();
		super.onDestroy();
	}

	private void checkBetfair() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREF_ONLY_BETFAIR_CHECK, mCheckBetfair);
		edit.apply();
	}

	/**
	 * Example: records with powers "85", "60" and "U/N" in mode 3 with threshold 70 give a shown
	 * list of just the "85" record, while mode 1 keeps all three, including "U/N".
	 */
	private void sortRecords() {
		mSortRecords.clear();
		mPowerSortRecords.clear();
		int sortValues = prefs.getInt(PREF_SORT, 1);
		if (mCheckBetfair == true) {
			for (Record record : mRecords) {
				// Only records whose getBetfair() equals "in" pass while the flag is set.
				if (record.getBetfair().equals("in"))
					mSortRecords.add(record);
			}
		} else {
			for (Record record : mRecords) {
				mSortRecords.add(record);
			}
		}
		switch (sortValues) {
		case 1:
			for (Record record : mSortRecords) {
				mPowerSortRecords.add(record);
			}
			break;
		case 2:
			powerSortRecords(prefs.getInt(PREF_VALUES_SORT1, 50));
			break;
		case 3:
			powerSortRecords(prefs.getInt(PREF_VALUES_SORT2, 70));
			break;
		case 4:
			powerSortRecords(prefs.getInt(PREF_VALUES_SORT3, 90));
			break;
		}
		// Builds a new adapter on every call instead of notifying the old one about changes.
		mAdapter = new RecyclerViewAdapter(mPowerSortRecords, getActivity());
		mRecyclerView.setAdapter(mAdapter);
	}

	private void powerSortRecords(int power) {
		for (Record record : mSortRecords) {
			// The "U/N" test runs first, so Integer.valueOf parses only the other values; the
			// comparison includes the threshold, so a power of 70 passes a threshold of 70.
			if (!(record.getPower().equals("U/N")) && Integer.valueOf(record.getPower()) >= power) {
				mPowerSortRecords.add(record);
			}
		}
	}

	/**
	 * Runs GoalFetcher in the background with the fragment's credentials and gives the list to
	 * onPostExecute on the UI thread.
	 */
	public class FetchThread extends AsyncTask<Void, Void, ArrayList<Record>> {
		@Override
		protected ArrayList<Record> doInBackground(Void... params) {
			return new GoalFetcher(mLogin, mPassword).fetchItems();
		}

		@Override
		protected void onPostExecute(ArrayList<Record> records) {
			mProgressBar.setVisibility(View.INVISIBLE);
			// Empties the previous list before the reference is swapped to the fetched one; a
			// rejected pair fetches null, which leaves the list empty.
			mRecords.clear();
			if (records != null) mRecords = records;
			sortRecords();
		}
	}

	private void schedule() {
		// Cancels the old task first so two repeating fetch tasks never run at once; a cancelled
		// TimerTask cannot be scheduled again, so a new one is made below.
		if (mTimerTask != null)
			mTimerTask.cancel();
		if (mTime > 0) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					new FetchThread().execute();
				}
			};
			// The 1 ms delay makes the first fetch start almost at once, and later fetches follow
			// every mTime ms.
			mTimer.schedule(mTimerTask, 1, mTime);
		}
	}

	private void saveNotifRecords(List<Record> records) {
		try {
			// Any exception is logged and swallowed, so onPause still reaches super.onPause().
			mSerializer.saveNotifRecords(records);
		} catch (Exception e) {
			Log.e(TAG, "Error saving records: ", e);
		}
	}
}
