/*
 * Hosts PrefsFragment, the settings screen, through SingleFragmentActivity.
 */
package com.example.nextgoal;

import android.app.Fragment;

public class PrefsActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new PrefsFragment();
    }
}
