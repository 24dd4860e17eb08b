/*
 * Counts checked rows by scanning the list's checked-position map against the adapter's item
 * count, replacing the platform's own count.
 */
package com.wellenor.shareapps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.widget.ListAdapter;
import android.widget.ListView;

public class FilterableListView extends ListView {

	public FilterableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FilterableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FilterableListView(Context context) {
		super(context);
	}
	
	// gives number of checked items in ListView
    @Override
    public int getCheckedItemCount(){
            ListAdapter adapter = getAdapter();
            SparseBooleanArray checkedItems = getCheckedItemPositions();
            // The map is null when the list has no choice mode, so the count is zero.
            if (checkedItems == null)
                    return 0;
            int count = 0;
            // Only positions below the adapter count are counted, and positions missing from the
            // map read as false.
            for(int i = 0; i < adapter.getCount(); i++) {
                    if(checkedItems.get(i)) count++;
            }
            return count;
    }
	
}
