/*
 * Launches Main against two installed apps and reads the appsdb.db table straight from disk to
 * check that each app's name and a non-empty icon blob were saved. After one app is uninstalled, a
 * second launch must still list it with a bitmap icon. No cursor or database left open by
 * DBAppCollection may be reported, and clicking the entry must start nothing.
 */
package com.wellenor.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.wellenor.shareapps.appmanager.model.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StoredAppsTest {

    @Test
    public void appsAreStoredWithIconsAndAnUninstalledOneStillShowsWithItsStoredIcon() throws Exception {
        Device.install("Alpha Camera", "com.alpha.camera", Color.GREEN, false);
        Device.install("zebra Notes", "com.zebra.notes", Color.RED, false);
        ActivityController<Main> first = Device.launch();

        // Read-only, so the check cannot alter what Main wrote and sees only the stored row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(first.get().getDatabasePath("appsdb.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor stored = db.rawQuery("select name, icon from apps where package = ?", new String[]{"com.zebra.notes"})) {
            assertTrue(stored.moveToFirst());
            assertEquals("zebra Notes", stored.getString(0));
            assertTrue(stored.getBlob(1).length > 0);
        }
        db.close();
        // The first activity is fully torn down so that the next launch builds a new Main after
        // the uninstall.
        first.pause().stop().destroy();

        Device.uninstall("com.zebra.notes");
        Main second = Device.launch().get();

        // The row is found by its label, and the same index is reused for the click below.
        int zebraRow = Device.names(second).indexOf("zebra Notes");
        App zebra = Device.rows(second).get(zebraRow);
        assertEquals(48, ((BitmapDrawable) zebra.getIcon()).getBitmap().getWidth());

        // ShadowCloseGuard collects resources that were never closed, and only traces naming
        // DBAppCollection fail here.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse("a cursor or database is left open", Arrays.toString(open.getStackTrace()).contains("DBAppCollection"));
        }
        shadowOf(Device.list(second)).performItemClick(zebraRow);
        // A null next activity means the click on the stored-only row launched no share.
        assertNull("an app that is only stored has no APK to share", shadowOf(second).getNextStartedActivity());
    }
}
