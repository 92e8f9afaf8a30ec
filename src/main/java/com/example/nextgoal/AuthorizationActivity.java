/*
 * Hosts AuthorizationFragment as the activity's whole screen through SingleFragmentActivity.
 */
package com.example.nextgoal;

import android.app.Fragment;

public class AuthorizationActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new AuthorizationFragment();
    }
}
