/*
 * Subclasses supply the fragment, and onCreate adds it to android.R.id.content.
 */
package com.example.nextgoal;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Activity whose whole screen is one fragment.
 */
public abstract class SingleFragmentActivity extends Activity {
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With saved state, the fragment manager restores the earlier fragment itself, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, createFragment()).commit();
        }
    }
}
