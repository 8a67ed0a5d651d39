package com.fenvitix.kitylove.icemusic;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import standin.StandInSite;

/**
 * Starts the stand-in site, runs the app's AsyncTasks to the end, and reads what a screen shows.
 */
public class TestSupport {
	/**
	 * Replaced by each setUp, so each test's AsyncTasks queue on a fresh executor until runTasks.
	 */
	private static PausedExecutorService sExecutor;

	public static void setUp() throws Exception {
		StandInSite.start();
		sExecutor = new PausedExecutorService();
		// From here on AsyncTasks run only when runTasks asks, which lets a test recreate an
		// activity while a load is pending.
		ShadowPausedAsyncTask.overrideExecutor(sExecutor);
	}

	/** Runs every queued task and what it posts back, until nothing is left. */
	public static void runTasks() {
		// Tasks post results to the main looper and its callbacks may queue more tasks, so
		// alternate until the executor runs nothing; the final idle delivers what the last batch
		// posted.
		do {
			shadowOf(getMainLooper()).idle();
		} while (sExecutor.runAll() > 0);
		shadowOf(getMainLooper()).idle();
	}

	/** Searches from the home screen's search box. */
	public static ActivityController<SearchActivity> search(HomeActivity home, String keywords) {
		((EditText) home.findViewById(R.id.Keywords)).setText(keywords);
		home.findViewById(R.id.SearchBtn).performClick();
		return launch(home, SearchActivity.class);
	}

	/** Opens the song screen of the first search result. */
	public static SongActivity openSong(HomeActivity home, String keywords) {
		SearchActivity search = search(home, keywords).get();
		search.getListView().performItemClick(null, 0, 0);
		return next(search, SongActivity.class);
	}

	/** Builds the activity that the given context started last. */
	public static <T extends Activity> T next(Context from, Class<T> type) {
		return launch(from, type).get();
	}

	/** Builds the activity that the given context started last, keeping its controller. */
	public static <T extends Activity> ActivityController<T> launch(Context from, Class<T> type) {
		ActivityController<T> next = build(from, type);
		runTasks();
		return next;
	}

	/** Builds the activity that the given context started last, leaving its tasks queued. */
	public static <T extends Activity> ActivityController<T> build(Context from, Class<T> type) {
		// Takes the recorded start off Robolectric's list; if nothing was started the intent is
		// null and this throws.
		Intent intent = shadowOf((ContextWrapper) from).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("started " + intent.getComponent());
		}
		// setup runs create through resume, so the activity's first loads are queued but not yet
		// run.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The texts of the list's rows, each row's visible texts joined by '|'. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row each time, so no recycled row
			// content leaks in.
			rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}

	/** The visible, non-empty texts under the view, in layout order; a list gives its rows. */
	public static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		// Returning here skips the whole subtree, so texts under a hidden group never count.
		if (v.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (v instanceof ListView) {
			// A list gives its adapter's rows, not its laid-out children, so rows off screen still
			// count.
			texts.addAll(rows((ListView) v));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		return texts;
	}
}
