package com.wellenor.shareapps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.wellenor.shareapps.appmanager.model.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: Main launched under Robolectric, its host here, on a simulated device that holds
 * a few installed apps and the stand-in billing service. It prints what the screen shows after the
 * launch and after each action of -Dactions, separated by ';':
 * tap NAME, long NAME (long press), search TEXT, menu ITEM (search, share, select_all, uninstall,
 * app_info, view_in_play_store, remove_ads, more_apps, privacy_policy), back, button TEXT (on the
 * dialog shown), relaunch, remove PACKAGE (uninstalls it from the device), days N (N days pass for
 * the rating prompt).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private ActivityController<Main> controller;
    private int toastsSeen;
    private int analyticsSeen;

    @Test
    public void start() throws Exception {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        shadowOf(Device.app()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        Device.install("Weather", "com.acme.weather", Color.rgb(0x21, 0x96, 0xF3), false);
        Device.install("chess Club", "com.acme.chess", Color.rgb(0x79, 0x55, 0x48), false);
        Device.install("Camera Pro", "com.acme.camera", Color.rgb(0xE9, 0x1E, 0x63), false);
        Device.install("Tooth Timer", "com.squidtooth.timer", Color.rgb(0x4C, 0xAF, 0x50), false);
        Device.install("Settings", "com.android.settings", Color.GRAY, true);
        Device.billing();
        controller = Device.launch();
        show("launch");

        for (String action : System.getProperty("actions", "").split(";")) {
            if (!action.trim().isEmpty()) {
                act(action.trim());
                Device.settle(controller.get());
                show(action.trim());
            }
        }
    }

    private void act(String action) {
        Main main = controller.get();
        String verb = action.split(" ")[0];
        String argument = action.substring(verb.length()).trim();
        ListView list = Device.list(main);
        switch (verb) {
            case "tap":
                shadowOf(list).performItemClick(position(main, argument));
                break;
            case "long":
                int position = position(main, argument);
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
                break;
            case "search":
                ((SearchView) menu(main).findItem(R.id.search).getActionView()).setQuery(argument, false);
                break;
            case "menu":
                Menu menu = menu(main);
                MenuItem item = menu.findItem(main.getResources().getIdentifier(argument, "id", main.getPackageName()));
                if (item == null || !item.isVisible()) {
                    throw new IllegalArgumentException("The menu offers no " + argument);
                }
                menu.performIdentifierAction(item.getItemId(), 0);
                break;
            case "back":
                main.onBackPressed();
                break;
            case "button":
                dialogButton(argument).performClick();
                break;
            case "relaunch":
                controller.pause().stop().destroy();
                controller = Device.launch();
                break;
            case "remove":
                Device.uninstall(argument);
                break;
            case "days":
                SharedPreferences prefs = main.getSharedPreferences("preferences", 0);
                long time = prefs.getLong("time", System.currentTimeMillis());
                prefs.edit().putLong("time", time - Long.parseLong(argument) * 24L * 60L * 60L * 1000L).apply();
                break;
            default:
                throw new IllegalArgumentException("Unknown action: " + action);
        }
    }

    private static int position(Main main, String name) {
        int position = Device.names(main).indexOf(name);
        if (position < 0) {
            throw new IllegalArgumentException("No row named " + name);
        }
        return position;
    }

    private static Menu menu(Main main) {
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static Button dialogButton(String text) {
        for (Button button : visibleButtons(ShadowAlertDialog.getLatestAlertDialog())) {
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        throw new IllegalArgumentException("No dialog button " + text);
    }

    /** The buttons that the dialog, if it is showing, offers. */
    private static List<Button> visibleButtons(AlertDialog dialog) {
        List<Button> buttons = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    buttons.add(button);
                }
            }
        }
        return buttons;
    }

    private void show(String action) {
        Main main = controller.get();
        StringBuilder screen = new StringBuilder("\n== ").append(action).append('\n');
        screen.append("Title: ").append(main.getTitle()).append('\n');
        screen.append("Menu:");
        Menu menu = menu(main);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                screen.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
        }
        screen.append('\n');
        ListView list = Device.list(main);
        List<App> rows = Device.rows(main);
        for (int i = 0; i < rows.size(); i++) {
            App app = rows.get(i);
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            screen.append(list.isItemChecked(i) ? "  [x] " : "  [ ] ").append(app.getAppName())
                    .append("  (").append(app.getPackageName()).append(", ")
                    .append(row == null ? "off screen" : icon(((ImageView) row.findViewById(R.id.icon_view)).getDrawable(), app))
                    .append(")\n");
        }
        if (main.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE) {
            screen.append("  ").append(main.getString(R.string.no_apps)).append('\n');
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            screen.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("Dialog: ").append(shadowOf(dialog).getTitle()).append(" - ")
                    .append(shadowOf(dialog).getMessage()).append(" buttons:");
            for (Button button : visibleButtons(dialog)) {
                screen.append(" [").append(button.getText()).append(']');
            }
            screen.append('\n');
        }
        for (Intent started = shadowOf(main).getNextStartedActivity(); started != null; started = shadowOf(main).getNextStartedActivity()) {
            screen.append("Started: ").append(describe(started)).append('\n');
        }
        List<ShadowLog.LogItem> analytics = ShadowLog.getLogsForTag("FA");
        for (; analyticsSeen < analytics.size(); analyticsSeen++) {
            if (analytics.get(analyticsSeen).msg.startsWith("Logging event")) {
                screen.append("Analytics: ").append(analytics.get(analyticsSeen).msg).append('\n');
            }
        }
        System.out.print(screen);
    }

    private static String icon(Drawable shown, App app) {
        if (shown == null) {
            return "no icon";
        }
        if (shown != app.getIcon()) {
            return "placeholder icon";
        }
        if (shown instanceof BitmapDrawable) {
            return "icon #" + Integer.toHexString(((BitmapDrawable) shown).getBitmap().getPixel(0, 0));
        }
        return "icon " + shown.getClass().getSimpleName();
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent sent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            text.append(" \"").append(intent.getStringExtra(Intent.EXTRA_TITLE)).append("\" of ").append(describe(sent));
            if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                text.append(", read permission granted");
            }
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            text.append(' ').append(intent.getType());
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                text.append(' ').append(stream);
            }
            if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                text.append(" text:\n    ").append(intent.getStringExtra(Intent.EXTRA_TEXT).replace("\n", "\n    "));
            }
        }
        return text.toString();
    }
}
