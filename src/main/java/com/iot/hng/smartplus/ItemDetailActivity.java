/*
 * Phone-layout host that wraps ItemDetailFragment, passing on the "item_id" extra from its intent
 * as the fragment argument.
 */
package com.iot.hng.smartplus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Shows the details of the thing that the intent's "item_id" names, on a phone. */
public class ItemDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);

        // Only on first creation: after recreation the fragment manager restores the fragment
        // itself, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            ItemDetailFragment fragment = new ItemDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }
}
