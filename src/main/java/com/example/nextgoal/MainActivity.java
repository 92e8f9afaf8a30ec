/*
 * Hosts MainFragment with the login and password extras from the starting intent; an absent extra
 * is passed on as null.
 */
package com.example.nextgoal;

import android.app.Fragment;

public class MainActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return MainFragment.newInstance(getIntent().getStringExtra(MainFragment.EXTRA_LOGIN),
                getIntent().getStringExtra(MainFragment.EXTRA_PASSWORD));
    }
}
