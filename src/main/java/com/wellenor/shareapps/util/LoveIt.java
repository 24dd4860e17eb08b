/*
 * Runs a staged rating prompt from a shared-preferences counter "love" and a stored timestamp
 * "time". start lets setup decide once whether prompting is on, and then calls loveCounter.
 * loveCounter raises love to 2 over the first calls. Once more than three days have passed since
 * "time", it shows the dialog for the stage: 2 asks the question, 3 asks for a rating, 4 shows the
 * sorry message. Button presses move love to 3, 4 or 5, and 5 ends prompting. Every method uses
 * preferences, so setup must run first.
 */
package com.wellenor.shareapps.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.wellenor.shareapps.R;

import java.util.Calendar;

public class LoveIt {
	/**
	 * Shared by all three dialogs; each one replaces it.
	 */
	private static AlertDialog.Builder builder;
	/**
	 * Null until setup loads it; any other method called before then fails.
	 */
	static SharedPreferences preferences;

	private static void doYouLoveMe(final Context context) {
		builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.rating_prompt_quick_question);
		builder.setMessage(R.string.rating_prompt_do_you_love);

		builder.setPositiveButton(R.string.rating_prompt_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = preferences.edit();
				// Stage 3, and the rating request is shown at once.
				editor.putInt("love", 3).apply();

				iDoLoveYou(context);
			}
		});
		builder.setNegativeButton(R.string.rating_prompt_not_yet, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = preferences.edit();
				// Stage 4, and the sorry dialog is shown at once.
				editor.putInt("love", 4).apply();

				iDontLoveYou(context);
			}
		});

		builder.show();
	}

	// Is it long enough to show the prompt? (three days)
	public static boolean hasItBeenLongEnough() {
		long current = Calendar.getInstance().getTimeInMillis();
		// With no stored time, "then" equals now, so the first call stores the time and returns
		// false.
		long then = preferences.getLong("time", current);

		if (current == then) {
			resetTime();
		}

		// Three days is 259,200,000 ms.
		return (current - then) > (3 * 24L * 60L * 60L * 1000L);
	}

	private static void iDoLoveYou(final Context context) {
		builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.rating_prompt_great);
		builder.setMessage(R.string.rating_prompt_please_rate);

		builder.setPositiveButton(R.string.rating_prompt_rate, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
				                                 Uri.parse("market://details?id=" + context.getPackageName()));
				context.startActivity(marketIntent);

				SharedPreferences.Editor editor = preferences.edit();
				// Stage 5 stops all further prompts.
				editor.putInt("love", 5);
				editor.apply();

				dialog.cancel();
			}
		});
		builder.setNeutralButton(R.string.rating_prompt_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stays at stage 3 and restarts the three-day wait.
				preferences.edit().putInt("love", 3).apply();
				resetTime();

				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.rating_prompt_never, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("love", 5);
				editor.apply();

				dialog.cancel();
			}
		});

		builder.show();
	}

	private static void iDontLoveYou(Context context) {
		builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.rating_prompt_darn);
		builder.setMessage(context.getResources().getText(R.string.rating_prompt_dont_love));

		builder.setPositiveButton(R.string.rating_prompt_okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("love", 5);
				editor.apply();

				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Fresh install: call 1 stores the time and raises love from 0 to 1, call 2 raises it to 2,
	 * and the first call more than three days after call 1 shows doYouLoveMe. Stages 3 and 4 do
	 * not reset the time, so their dialog shows again on each call until a button moves love on.
	 */
	static void loveCounter(Context context) {
		SharedPreferences.Editor editor = preferences.edit();
		int love = preferences.getInt("love", 0);

		if (hasItBeenLongEnough()) {
			if (love < 2) {
				editor.putInt("love", ++love).apply();
			} else {
				switch (love) {
					case 2:
						doYouLoveMe(context);
						break;
					case 3:
						iDoLoveYou(context);
						break;
					case 4:
						iDontLoveYou(context);
						break;
					default:
						// Stage 5 or higher only refreshes the time; no dialog is shown.
						resetTime();
						break;
				}
			}
		} else {
			if (love < 2) {
				editor.putInt("love", ++love).apply();
			}
		}
	}

	public static void resetTime() {
		preferences.edit().putLong("time", Calendar.getInstance().getTimeInMillis()).apply();
	}

	public static boolean setup(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		}

		boolean setup = preferences.getBoolean("setup", false);

		if (!setup) {
			// First run only: enable_prompt is true only when a stored "run_times" is 3 or less.
			// With none stored, the default of 5 makes it false, and that answer stays fixed.
			preferences.edit().putBoolean("setup", true)
			           .putBoolean("enable_prompt", preferences.getInt("run_times", 5) <= 3).apply();
		}

		return preferences.getBoolean("enable_prompt", false);
	}

	public static void start(Activity activity) {
		// The base context loads the preferences, and the activity itself is passed on because the
		// dialogs need an activity context.
		if (setup(activity.getBaseContext())) {
			loveCounter(activity);
		}
	}
}
