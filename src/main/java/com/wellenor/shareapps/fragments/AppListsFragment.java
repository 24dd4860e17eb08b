/*
 * Implements the list-fragment callbacks with no behaviour of its own. Its only work is the attach
 * check that the activity supplies the listener. Each query reports an idle state: no
 * multi-select, no search, no select-all, zero selected items, and null for the search, selection
 * and title. Every command does nothing.
 */
package com.wellenor.shareapps.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.wellenor.shareapps.ListViewState;
import com.wellenor.shareapps.appmanager.model.App;

import java.util.List;

public class AppListsFragment extends Fragment implements ListViewState.AppListFragmentListener {

    /**
     * Used to keep listener updated when states change.
     */
    ListViewState.AppListActivityListener mListener;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // This makes sure that the current activity implements
        // the callbacks interface.
        try {
            // Attaching to an activity without AppListActivityListener throws, and the message
            // names the activity.
            mListener = (ListViewState.AppListActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AppListActivityListener");
        }
    }

    @Override
    public void enableSearchMode(boolean enable) {

    }

    @Override
    public boolean getIsMultiselectEnabled() {
        return false;
    }

    @Override
    public boolean getIsSearchEnabled() {
        return false;
    }

    @Override
    public int getNumberOfSelectedItems() {
        return 0;
    }

    @Override
    public CharSequence getSearch() {
        return null;
    }

    @Override
    public boolean getSelectedAll() {
        return false;
    }

    @Override
    public List<App> getSelectedItems() {
        // Returns null rather than an empty list, so a caller reading the selection from this
        // fragment gets no list at all.
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    /**
     * The listener is ignored because there is no state to restore.
     */
    @Override
    public void restoreState(ListViewState.AppListActivityListener listener) {

    }

    @Override
    public void enableMultiselect(boolean enable) {

    }

    @Override
    public void onSelectAll(boolean selectAll) {

    }

    /**
     * The search text is dropped, and getSearch keeps returning null.
     */
    @Override
    public void search(CharSequence search) {

    }
}
