package com.wellenor.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void installApps() throws Exception {
        Device.install("zebra Notes", "com.zebra.notes", Color.RED, false);
        Device.install("Alpha Camera", "com.alpha.camera", Color.GREEN, false);
        Device.install("maps", "com.maps", Color.BLUE, false);
        Device.install("System UI", "com.android.systemui", Color.GRAY, true);
    }

    @Test
    public void listsInstalledNonSystemAppsSortedByNameWithTheirIcons() {
        Main main = Device.launch().get();

        assertEquals(Arrays.asList("Alpha Camera", "maps", "Share Apps", "zebra Notes"), Device.names(main));
        ListView list = Device.list(main);
        View zebraRow = list.getChildAt(3);
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) zebraRow.findViewById(R.id.icon_view)).getDrawable();
        assertEquals(Color.RED, icon.getBitmap().getPixel(0, 0));
        assertEquals(View.GONE, main.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void tappingAnAppSharesItsApkThroughTheFileProvider() throws Exception {
        Main main = Device.launch().get();
        shadowOf(Device.list(main)).performItemClick(0);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri apk = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", apk.getScheme());
        assertEquals("com.example.shareapps.fileprovider", apk.getAuthority());
        try (InputStream in = main.getContentResolver().openInputStream(apk)) {
            assertEquals("APK of Alpha Camera", new Scanner(in).useDelimiter("\\A").next());
        }
    }

    @Test
    public void searchNarrowsTheListByNameAndAnEmptyQueryRestoresIt() {
        Main main = Device.launch().get();
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView();

        search.setQuery("CAM", false);
        Device.settle(main);
        assertEquals(Arrays.asList("Alpha Camera"), Device.names(main));

        search.setQuery("no such app", false);
        Device.settle(main);
        assertEquals(0, Device.list(main).getCount());
        assertEquals(View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());

        search.setQuery("", false);
        Device.settle(main);
        assertEquals(4, Device.names(main).size());
    }

    @Test
    public void multiselectCountsSelectsAllSharesLinksAndLeavesOnBack() {
        Main main = Device.launch().get();
        ListView list = Device.list(main);

        longPress(list, 0);
        assertEquals("Share 0 apps", main.getTitle().toString());
        assertEquals(main.getString(R.string.select_multiple_items), ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(3);
        assertEquals("Share 2 apps", main.getTitle().toString());

        shadowOf(main).clickMenuItem(R.id.share);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.alpha.camera"));
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.zebra.notes"));
        assertFalse(text.contains("com.maps"));

        shadowOf(main).clickMenuItem(R.id.select_all);
        assertEquals(4, list.getCheckedItemCount());
        assertEquals("Share 4 apps", main.getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.select_all);
        assertEquals(0, list.getCheckedItemCount());

        main.onBackPressed();
        assertEquals("Share Apps", main.getTitle().toString());
        assertFalse(Device.fragment(main).getIsMultiselectEnabled());
        assertFalse(main.isFinishing());

        longPress(list, 0);
        assertEquals("the hint shows the first time only", 1, ShadowToast.shownToastCount());
    }

    @Test
    public void oneSelectedAppOffersItsUninstallInfoAndStoreIntents() {
        Main main = Device.launch().get();
        ListView list = Device.list(main);
        longPress(list, 0);
        shadowOf(list).performItemClick(0);

        Menu menu = shadowOf(main).getOptionsMenu();
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.uninstall).isVisible());
        shadowOf(main).clickMenuItem(R.id.uninstall);
        assertIntent(main, Intent.ACTION_DELETE, "package:com.alpha.camera");
        shadowOf(main).clickMenuItem(R.id.app_info);
        assertIntent(main, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.alpha.camera");
        shadowOf(main).clickMenuItem(R.id.view_in_play_store);
        assertIntent(main, Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.alpha.camera");

        shadowOf(list).performItemClick(1);
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.uninstall).isVisible());
        assertFalse(menu.findItem(R.id.app_info).isVisible());
        assertFalse(menu.findItem(R.id.view_in_play_store).isVisible());
    }

    @Test
    public void moreAppsAndPrivacyPolicyOpenTheirLinks() {
        Main main = Device.launch().get();

        shadowOf(main).clickMenuItem(R.id.more_apps);
        assertIntent(main, Intent.ACTION_VIEW, main.getString(R.string.play_store_squid_tooth_link));
        shadowOf(main).clickMenuItem(R.id.privacy_policy);
        assertIntent(main, Intent.ACTION_VIEW, main.getString(R.string.privacy_policy_link));
    }

    static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    private static void assertIntent(Main main, String action, String data) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }
}
