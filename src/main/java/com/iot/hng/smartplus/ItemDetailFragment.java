/*
 * Looks up a thing in ThingContent.ITEM_MAP by the "item_id" argument and shows its name, home,
 * floor, pin, board and schedules in a single text view. The lookup happens in onCreate, and
 * onCreateView then renders whatever was found.
 */
package com.iot.hng.smartplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iot.hng.smartplus.dummy.ThingContent;

/** Shows the thing named by the "item_id" argument, beside the list on a wide screen or in ItemDetailActivity. */
public class ItemDetailFragment extends Fragment {

    private ThingContent.ThingItem mItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unknown id gives null here, since the map has no such key.
        mItem = ThingContent.ITEM_MAP.get(getArguments().getString("item_id"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.item_detail, container, false);
        // With no matching item, the inflated view keeps the layout's own text.
        if (mItem != null) {
            // Only the name is trimmed, and each remaining field gets a labeled line of its own.
            view.setText(mItem.thing_name.trim()
                    + "\nHome: " + mItem.homename
                    + "\nFloor: " + mItem.floorname
                    + "\nPin: " + mItem.pinIdx
                    + "\nBoard: " + mItem.esp_code
                    + "\nSchedules: " + mItem.schedule);
        }
        return view;
    }
}
