package com.example.nextgoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    /** Starts the manifest's launcher activity, as the app's host does. */
    private Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.nextgoal");
        assertEquals(AuthorizationActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(AuthorizationActivity.class, launch).setup().get();
    }

    private TextView signIn(Activity activity, String login, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.authorization).performClick();
        TextView error = activity.findViewById(R.id.error_auth);
        StubServer.waitUntil(() -> activity.isFinishing() || error.getVisibility() == View.VISIBLE);
        return error;
    }

    @Test
    public void goodPairOpensMatchListAndIsKeptForNextTime() throws Exception {
        Activity activity = launch();
        activity.findViewById(R.id.checkbox_keep_pass).performClick();
        signIn(activity, StubServer.LOGIN, StubServer.PASSWORD);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(StubServer.LOGIN, started.getStringExtra("com.nextgoal.login"));
        assertEquals(StubServer.PASSWORD, started.getStringExtra("com.nextgoal.password"));
        assertTrue(activity.isFinishing());

        Activity next = launch();
        assertEquals(StubServer.LOGIN, ((EditText) next.findViewById(R.id.login)).getText().toString());
        assertEquals(StubServer.PASSWORD, ((EditText) next.findViewById(R.id.password)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.checkbox_keep_pass)).isChecked());
    }

    @Test
    public void wrongPairShowsAuthErrorAndPasswordIsNotKept() throws Exception {
        Activity activity = launch();
        TextView error = signIn(activity, StubServer.LOGIN, "wrong");
        assertEquals(activity.getString(R.string.auth_error), error.getText().toString());

        Activity next = launch();
        assertEquals(StubServer.LOGIN, ((EditText) next.findViewById(R.id.login)).getText().toString());
        assertEquals("", ((EditText) next.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void unreachableServerShowsConnError() throws Exception {
        System.setProperty("http.proxyPort", "1");
        Activity activity = launch();
        TextView error = signIn(activity, StubServer.LOGIN, StubServer.PASSWORD);
        assertEquals(activity.getString(R.string.conn_error), error.getText().toString());
    }
}
