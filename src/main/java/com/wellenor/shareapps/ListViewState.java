package com.wellenor.shareapps;

import com.wellenor.shareapps.appmanager.model.App;

import java.util.List;

/**
 * The two sides of an app list screen: the fragment that shows the list and the activity that hosts
 * it.
 */
public final class ListViewState {

    private ListViewState() {
    }

    public interface AppListFragmentListener {
        void enableSearchMode(boolean enable);

        boolean getIsMultiselectEnabled();

        boolean getIsSearchEnabled();

        int getNumberOfSelectedItems();

        CharSequence getSearch();

        boolean getSelectedAll();

        List<App> getSelectedItems();

        CharSequence getTitle();

        void restoreState(AppListActivityListener listener);

        void enableMultiselect(boolean enable);

        void onSelectAll(boolean selectAll);

        void search(CharSequence search);
    }

    public interface AppListActivityListener {
        void restoreState(AppListFragmentListener fragment);

        void onTitleChanged(CharSequence title);

        void onItemSelected();

        CharSequence getDefaultTitle();

        void enableMultiselect(boolean enable);
    }
}
