/*
 * Drives AuthorizationActivity against the stub server: it types a pair, clicks sign in and waits
 * for the background check. A good pair starts MainActivity with the pair as extras and finishes
 * the sign-in screen. A wrong pair shows the auth error. No answer, or an answer other than 200,
 * shows the connection error. Relaunching shows what sign-in kept in the preferences. The last
 * test holds the check back until the activity is destroyed.
 */
package com.example.nextgoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    /** Starts the manifest's launcher activity, as the app's host does. */
    private Activity launch() {
        // Resolving the launcher from the manifest checks that AuthorizationActivity is the app's
        // entry point.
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
        // Success finishes the activity and failure shows the error view, so either one ends the
        // wait.
        StubServer.waitUntil(() -> activity.isFinishing() || error.getVisibility() == View.VISIBLE);
        return error;
    }

    @Test
    public void goodPairOpensMatchListAndIsKeptForNextTime() throws Exception {
        Activity activity = launch();
        // The keep box is ticked before signing in, so the pair is stored for the next launch.
        activity.findViewById(R.id.checkbox_keep_pass).performClick();
        // FORM_PASSWORD holds "+", spaces and "&", so the stub sees it as a known pair only if the
        // form body is encoded.
        signIn(activity, StubServer.LOGIN, StubServer.FORM_PASSWORD);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(StubServer.LOGIN, started.getStringExtra("com.nextgoal.login"));
        assertEquals(StubServer.FORM_PASSWORD, started.getStringExtra("com.nextgoal.password"));
        assertTrue(activity.isFinishing());

        // A new launch refills both fields and the box from what the first sign-in stored.
        Activity next = launch();
        assertEquals(StubServer.LOGIN, ((EditText) next.findViewById(R.id.login)).getText().toString());
        assertEquals(StubServer.FORM_PASSWORD, ((EditText) next.findViewById(R.id.password)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.checkbox_keep_pass)).isChecked());
    }

    @Test
    public void wrongPairShowsAuthErrorAndPasswordIsNotKept() throws Exception {
        Activity activity = launch();
        TextView error = signIn(activity, StubServer.LOGIN, "wrong");
        assertEquals(activity.getString(R.string.auth_error), error.getText().toString());

        // The login is refilled even after a failed try without the keep box, while the password
        // field stays empty.
        Activity next = launch();
        assertEquals(StubServer.LOGIN, ((EditText) next.findViewById(R.id.login)).getText().toString());
        assertEquals("", ((EditText) next.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void unreachableServerOrAnswerOtherThanOkShowsConnError() throws Exception {
        // Nothing listens on port 1, so the proxied request cannot connect. The next test's
        // StubServer.start sets the port back.
        System.setProperty("http.proxyPort", "1");
        Activity activity = launch();
        TextView error = signIn(activity, StubServer.LOGIN, StubServer.PASSWORD);
        assertEquals(activity.getString(R.string.conn_error), error.getText().toString());

        // Port 0 takes any free port. The root context catches every path and answers 204 with no
        // body, which -1 declares.
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noContent.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        System.setProperty("http.proxyPort", "" + noContent.getAddress().getPort());
        error = signIn(activity, StubServer.LOGIN, StubServer.PASSWORD);
        // Stopping the server before the assertion means a failing assertion leaves no server
        // running.
        noContent.stop(0);
        assertEquals(activity.getString(R.string.conn_error), error.getText().toString());
    }

    @Test
    public void leavingWhileTheCheckRunsOpensNothing() throws Exception {
        List<Runnable> checks = new ArrayList<>();
        // AsyncTask work is queued into checks instead of run, so the check can finish after the
        // activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        ActivityController<AuthorizationActivity> controller =
                Robolectric.buildActivity(AuthorizationActivity.class).setup();
        Activity activity = controller.get();
        ((EditText) activity.findViewById(R.id.login)).setText(StubServer.LOGIN);
        ((EditText) activity.findViewById(R.id.password)).setText(StubServer.PASSWORD);
        activity.findViewById(R.id.authorization).performClick();
        controller.pause().stop().destroy();
        // Running the held checks and then idling delivers their results to the destroyed
        // activity, which must start nothing.
        checks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
