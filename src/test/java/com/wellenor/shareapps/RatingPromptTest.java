package com.wellenor.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    private static final long FOUR_DAYS = 4 * 24L * 60L * 60L * 1000L;

    @Test
    public void launchesAreCountedAndThePromptLeadsOnAsLoveItSays() {
        SharedPreferences prefs = Device.app().getSharedPreferences("preferences", 0);
        Device.launch().pause().stop().destroy();
        Device.launch().pause().stop().destroy();
        assertEquals(2, prefs.getInt("run_times", 0));
        assertEquals(2, prefs.getInt("love", 0));
        assertNull("no prompt before three days", ShadowAlertDialog.getLatestAlertDialog());

        prefs.edit().putLong("time", System.currentTimeMillis() - FOUR_DAYS).apply();
        Main main = Device.launch().get();
        assertEquals(main.getString(R.string.rating_prompt_do_you_love), shadowOf(latestDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.rating_prompt_please_rate), shadowOf(latestDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.example.shareapps", rate.getDataString());
        assertEquals(5, prefs.getInt("love", 0));

        prefs.edit().putInt("love", 2).apply();
        main = Device.launch().get();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.rating_prompt_dont_love), shadowOf(latestDialog()).getMessage().toString());
        assertEquals(4, prefs.getInt("love", 0));
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
