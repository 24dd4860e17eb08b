/*
 * Shows every installed app in a list that can be searched, shared by a single tap, or put into
 * multi-select mode to pick several apps. The adapter starts a background load when it is built,
 * and each app that arrives is posted to the UI thread and inserted in name order. A search runs
 * the adapter's filter, which copies the loaded list, keeps the names containing the text, and
 * replaces the adapter's items. The host activity must implement AppListActivityListener: onAttach
 * casts it, onCreate calls its restoreState, and every title change goes back through
 * onTitleChanged. Checked rows live in the ListView itself, while multiselectEnabled and
 * mSelectedAll track the mode.
 */
package com.wellenor.shareapps.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.wellenor.shareapps.ListViewState;
import com.wellenor.shareapps.Main;
import com.wellenor.shareapps.R;
import com.wellenor.shareapps.analytics.AnalyticsHelper;
import com.wellenor.shareapps.appmanager.AppManager;
import com.wellenor.shareapps.appmanager.collection.AppCollection;
import com.wellenor.shareapps.appmanager.model.App;
import com.wellenor.shareapps.util.PreferencesLabels;
import com.wellenor.shareapps.util.ThreadedBackgroundProcessManager;
import com.wellenor.shareapps.view.FilterableListView;
import com.wellenor.shareapps.view.ListItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AllAppsFragment extends Fragment implements ListViewState.AppListFragmentListener {

    /**
     * Used to keep listener updated when states change.
     */
    ListViewState.AppListActivityListener mListener;

    //UI References
    private FilterableListView mListView; //Contain all items that need to be seen.
    /**
     * Built in setupListView, so it and mListView stay null until onCreateView has run; the
     * selection and search methods assume the view exists.
     */
    private AppListAdapter mAdapter;

    ThreadedBackgroundProcessManager mThreads; //Contains all background processes

    //Stored state data:
    private CharSequence title;
    /**
     * Last text passed to search; starts empty, so getSearch returns "" before any search.
     */
    private CharSequence currentSearch = "";
    private boolean multiselectEnabled = false;
    boolean searchEnabled = false;
    /**
     * Set by onSelectAll and reset to false each time setMultiSelect runs.
     */
    boolean mSelectedAll = false;

    /*This constructor is used when the fragment will be restored from it's previous state. */
    public AllAppsFragment(){

    }

    /**
     * Begins loading apps as soon as it is constructed and fills itself as they arrive; a later
     * search clears it and refills it with the filter results.
     */
    private static final class AppListAdapter extends ArrayAdapter<App>{

        private ThreadedBackgroundProcessManager mThreads;
        private volatile AppArrayFilter mFilter; //used to search through the app list.
        private Context mContext;
        private AppManager appManager;

        public AppListAdapter(final Context c,ThreadedBackgroundProcessManager t,int resource,int textViewResourceId) {
          super(c,resource,textViewResourceId);
          this.mThreads = t;
          this.mContext = c;

            // The Handler binds to the constructing thread, which is the UI thread when built from
            // onCreateView, so the posted add and sort run where adapter changes must happen.
            final Handler handler = new Handler();
            appManager = new AppManager(this.mContext);
            appManager.setOnAppLoadListener(new AppCollection.OnAppLoadHandler() {
                @Override
                public void onAppLoaded(final App c) {
                    handler.post(new Runnable() {
                        public void run() {
                            // getPosition compares with App.equals, so an app reported twice (same
                            // package, any case) is added once; each new app triggers a re-sort by
                            // name.
                            if (getPosition(c) == -1) {
                                add(c);
                                sort(APP_COMPARATOR);
                            }
                            notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onListLoaded(List<App> appList) {

                }
            });

            // Loading runs as a Load-priority task on the shared background manager instead of the
            // UI thread, calling loadAllApps(null) and then postLoading in that order.
            mThreads.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.Load) {
                @Override
                public void run() {
                    appManager.loadAllApps(null);
                    appManager.postLoading();
                }
            });
        }

        @Override
        public Filter getFilter(){
            // Double-checked locking: the volatile field lets the unlocked check skip the lock
            // once a filter exists, and the re-check inside the lock stops two threads from each
            // creating one.
            if(mFilter == null){ //Checks if the filter exists yet and gets it
                synchronized(this){ //Synchronized so it can only be called from one place.
                    if(mFilter == null){
                        mFilter = new AppArrayFilter();
                    }
                }
            }
            return mFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            // The superclass inflates or reuses the row and writes the app's toString, its name,
            // into the name view; the cast requires the list_item root to be a ListItem.
            ListItem searchedAppView = (ListItem) super.getView(position, convertView, parent);

            // Sets up the viewholder
            AppListViewHolder holder;
            // A fresh row has no tag, so its holder is built once and stored on the view; recycled
            // rows reuse it and skip the findViewById lookup.
            if (searchedAppView.getTag() == null) {
                holder = new AppListViewHolder(searchedAppView);
                searchedAppView.setTag(holder);
            } else {
                holder = (AppListViewHolder) searchedAppView.getTag();
            }

            //Binds the data to the view
            final App item = getItem(position);
            holder.bind(item);

            return searchedAppView;
        }

        /*Just a viewholder pattern. Not that big of a deal*/
        private static final class AppListViewHolder {

            private ListItem mRoot;
            private ImageView mAppIconView;

            public AppListViewHolder(ListItem v){
                this.mRoot = v;
                this.mAppIconView = v.findViewById(R.id.icon_view);
            }

            public void bind (@NonNull final App item){
                Drawable d = item.getIcon();
                // With no icon the placeholder shows, so a recycled row never keeps another app's
                // icon.
                if(d != null){
                    mAppIconView.setImageDrawable(d);
                } else {
                    mAppIconView.setImageResource(R.drawable.app_icon_placeholder);
                }
                //Set background.
                mRoot.setBackgroundColor(Color.BLACK);
            }
        }

        private static final Comparator<App> APP_COMPARATOR = new Comparator<App>() {
            @Override
            public int compare(App x, App y) {
                // Case-insensitive name order, e.g. "camera" and "Calendar" sort as Calendar, then
                // camera.
                return x.getAppName().compareToIgnoreCase(y.getAppName());
            }
        };

        /**Takes the checked positions as a SparseBooleanArray and returns a list of the apps at those positions.
         * @param checkedItems
         * The SparseBooleanArray to be converted.
         * @return
         * A list of the selected apps.
         */
        public ArrayList<App> getCheckedItems(@NonNull final SparseBooleanArray checkedItems) {
            final ArrayList<App> appList = new ArrayList<App>();
            // Walks adapter positions 0 to count-1 and skips false entries, so only rows in the
            // current list count; checks at 1 and 3 with a count of 3 return just the app at 1.
            for(int i = 0; i < getCount(); i++){
                if(checkedItems.get(i)){
                    appList.add(getItem(i));
                }
            }
            return appList;
        }

        /** Returns the position of the given app in the adapter, or -1 if it isn't there. */
        public int getItemPosition(App app) {
            // Linear scan using App.equals, which matches by package name ignoring case; -1 means
            // the app is not in the current, possibly filtered, items.
            for(int i = 0; i < getCount(); i++){
                if(getItem(i).equals(app)){
                    return i;
                }
            }
            return -1;
        }

        /**
         * performFiltering runs on the Filter's worker thread and only reads the manager's list,
         * while publishResults runs on the UI thread and rewrites the adapter.
         */
        private class AppArrayFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                // Null or empty text brings back the whole loaded list.
                if(prefix == null || prefix.length() == 0){
                    ArrayList<App> list = new ArrayList<App>(appManager.getLoadedApps());
                    results.values = list;
                    results.count = list.size();
                }
                else {
                    // Polls every 5 ms until the manager reports a loaded list; this blocks only
                    // the filter thread, not the UI.
                    while(appManager.getLoadedApps() == null){ //Waits until the app list is loaded.
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Iterates over a copy of the loaded list rather than the manager's own list.
                    List<App> list = new ArrayList<App>(appManager.getLoadedApps());
                    final List<App> matches = new ArrayList<App>();

                    for(App val : list){
                        // Substring match anywhere in the name, ignoring case, e.g. "cam" matches
                        // both "Camera" and "Webcam".
                        if(val.getAppName().toLowerCase().contains(prefix.toString().toLowerCase())){
                            matches.add(val);
                        }
                    }
                    results.values = matches;
                    results.count = matches.size();
                }

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence prefix, FilterResults results) {
                // Turns off notify-on-change so clear and each add do not refresh the list one by
                // one; the single notifyDataSetChanged at the end redraws it once.
                setNotifyOnChange(false);
                clear();
                List<App> filteredList = (List<App>) results.values;
                for(App val: filteredList){
                    add(val);
                }
                // Keeps filtered results in the same name order as apps added by the background
                // load.
                sort(APP_COMPARATOR);
                notifyDataSetChanged();
            }

        }
    }

     @Override
     public void enableSearchMode(boolean enable) {
         this.searchEnabled = enable;
     }

    @Override
    public boolean getIsMultiselectEnabled() {
        return multiselectEnabled;
    }

    @Override
    public boolean getIsSearchEnabled() {
        return searchEnabled;
    }

    @Override
    public int getNumberOfSelectedItems() {
        // Counts checks in the ListView, so it needs the view to have been created.
        return mListView.getCheckedItemCount();
    }

    @Nullable
    @Override
    public CharSequence getSearch() {
        return currentSearch;
    }

    @Override
    public boolean getSelectedAll() {
        return mSelectedAll;
    }

    @Nullable
    @Override
    public List<App> getSelectedItems() {
       // Maps the ListView's checked positions to apps through the adapter's current items.
       return mAdapter.getCheckedItems(mListView.getCheckedItemPositions());
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // This makes sure that the current activity implements
        // the callbacks interface.
        try {
            // Fails at attach time, with the activity named in the message, when the host does not
            // provide the callbacks that the other methods call.
            mListener = (ListViewState.AppListActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AppListActivityListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the shared manager is set before setupListView
        // hands it to the adapter.
        mThreads = ThreadedBackgroundProcessManager.getProcessesManager();

        // Let the activity restore this fragment's state.
        mListener.restoreState(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        /*####Always inflate layout here!! ####*/
        View currentView = inflater.inflate(R.layout.all_apps_fragment, container, false);
        // The adapter is built here, so a new app load starts each time the view is created.
        setupListView(currentView);

        return currentView;
    }

    @Override
    public void restoreState(ListViewState.AppListActivityListener listener){
         /*
        There is no code here; the app list is loaded
        when the array adapter is created.
         */
    }

    @Override
    public void enableMultiselect(boolean enable){
        //Resets any old items that were selected if multiselect is being enabled.
        if(enable) {
            // Old checks are cleared first. setSelection runs before setMultiSelect changes the
            // flag, so it still sees the old mode, and setMultiSelect then sets the final title.
            mListView.clearChoices();
            setSelection();
        }

        setMultiSelect(enable);
    }

    @Override
    public void onSelectAll(boolean selectAll){
        //Updates CheckBoxes in Views.
        mSelectedAll = selectAll;
        if(selectAll){ //Mark all apps as selected
            // Checks each position of the adapter's current items, so with a search active only
            // the matching apps become selected.
            for(int i = 0;i < mAdapter.getCount(); i++){
                mListView.setItemChecked(i, true);
            }
        }
        else{ //uncheck all apps.
            // Clears the checks and then notifies the adapter so the visible rows redraw
            // unchecked.
            mListView.clearChoices();
            mAdapter.notifyDataSetChanged();
        }
        setSelection(); //resets the title bar with the current selection
    }

    @Override
    public void search(CharSequence search) {
        this.currentSearch = search;
        // Search mode is on only for non-empty text; the filter runs asynchronously and swaps the
        // adapter's items when it finishes.
        this.enableSearchMode(search != null && search.length() > 0);

        mAdapter.getFilter().filter(search);
    }

    public void selectApp(App a, boolean enable) {
        // The position comes from the adapter's current, possibly filtered, items.
        int itemPosition = mAdapter.getItemPosition(a);
        mListView.setItemChecked(itemPosition,enable);
    }

    public void setMultiSelect (boolean enable){
        multiselectEnabled = enable;

        mListView.setChoiceMode(enable? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);

        //Resets list view, sets it to multiselect, and clears all of the selected items
        mAdapter.notifyDataSetChanged();

        if(enable){
            // The instruction toast appears while the stored flag is true or absent; writing false
            // to the private "preferences" file stops it from showing on later entries.
            final SharedPreferences prefs = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
            boolean showInstructions = prefs.getBoolean(PreferencesLabels.PREFERENCES_SHOW_INSTRUCTIONS,true);
            if(showInstructions) {
                Toast.makeText(getActivity(), getString(R.string.select_multiple_items), Toast.LENGTH_LONG).show();

                prefs.edit().putBoolean(PreferencesLabels.PREFERENCES_SHOW_INSTRUCTIONS, false).apply();

            }
        }
        // Each change of mode clears the select-all flag. The title then shows zero selected apps
        // when entering multi-select, or the app name when leaving.
        mSelectedAll = false;
        final String appListActivityTitle = getIsMultiselectEnabled() ? getActivity().getString(R.string.share_n_apps, 0) :
                getString(R.string.app_name);
        mListener.onTitleChanged(appListActivityTitle);
    }

    public void setSelection() {
        if(this.getIsMultiselectEnabled()){
            //Set title bar to correct text
            final int checked = mListView.getCheckedItemCount();
            // e.g. three checked rows format share_n_apps with 3.
            final String title = String.format(getString(R.string.share_n_apps),checked);
            mListener.onTitleChanged(title);
            //Set floating action bar to correct action.
            mListener.onItemSelected();
        }
        else{
            //reset the title.
            mListener.onTitleChanged(mListener.getDefaultTitle());
        }
    }

    private void setupListView(View view){
        mListView = view.findViewById(R.id.list);
        mAdapter = new AppListAdapter(getActivity(),mThreads,R.layout.list_item,R.id.name_view);
        mListView.setAdapter(mAdapter);

        View emptyView = view.findViewById(android.R.id.empty);
        if (emptyView != null) {
            mListView.setEmptyView(emptyView);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Outside multi-select a tap shares that one app, and the cast requires the host
                // to be Main. In multi-select the ListView toggles the check itself and only the
                // count is refreshed.
                if(!getIsMultiselectEnabled()){
                    AnalyticsHelper.trackButton("Share","press");
                    ((Main)getActivity()).startShareSingleItemIntent(mAdapter.getItem(position));
                }
                else{
                    setSelection(); //Changes the title bar's selected number
                }

            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // A long press asks the activity through its listener to turn multi-select on,
                // rather than calling setMultiSelect directly; returning false reports the event
                // as not consumed.
                if(!getIsMultiselectEnabled()){ //Enables multiselect when an item is long pressed
                   mListener.enableMultiselect(true);
                }
                return false;
            }
        });
    }
}
