/*
 * Login screen for the app. It pre-fills the fields from shared preferences, and when the button
 * is pressed it saves the login (plus the password only if "keep" is checked) and runs
 * GoalFetcher.checkAuth on an AsyncTask. On success it opens MainActivity with the credentials as
 * extras and finishes the host activity; otherwise it shows an error under the fields. The
 * progress bar stays visible while the check runs.
 */
package com.example.nextgoal;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.Utils.GoalFetcher;

/**
 * Фрагмент авторизации пользователя
 */
public class AuthorizationFragment extends Fragment implements View.OnClickListener {
    public static final String PREF_KEEP_PASS = "prefKeepPass";
    /**
     * PREF_LOGIN and PREF_PASSWORD are also read by GoalService for its background polls.
     */
    public static final String PREF_LOGIN = "prefLogin";
    public static final String PREF_PASSWORD = "prefPassword";
    public static final String IS_KEEP_PASS = "isKeepPass";

    private SharedPreferences mPreferences;
    private EditText mEditLogin;
    private EditText mEditPassword;
    private CheckBox mKeepPass;
    private String mLogin;
    private String mPassword;
    private TextView mErrorAuth;
    private ProgressBar mProgressBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Empty-string defaults leave both fields blank on first launch.
        mLogin = mPreferences.getString(PREF_LOGIN, "");
        mPassword = mPreferences.getString(PREF_PASSWORD, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_authorization, parent, false);

        // Поле логина
        mEditLogin = v.findViewById(R.id.login);
        mEditLogin.setText(mLogin);

        // Поле пароля
        mEditPassword = v.findViewById(R.id.password);
        mEditPassword.setText(mPassword);

        // Чекбокс сохранения пароля
        mKeepPass = v.findViewById(R.id.checkbox_keep_pass);
        // Restores the last saved checkbox state; the listener below saves each change right away.
        mKeepPass.setChecked(mPreferences.getBoolean(PREF_KEEP_PASS, false));
        mKeepPass.setOnClickListener(this);

        // Поле отображение ошибок
        mErrorAuth = v.findViewById(R.id.error_auth);

        // ПрогрессБар процесса авторизации
        mProgressBar = v.findViewById(R.id.authProgressBar);

        Button authorization = v.findViewById(R.id.authorization);
        authorization.setOnClickListener(this);

        return v;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkbox_keep_pass : {
                // commit writes synchronously, so the flag is stored before the click handler
                // returns.
                mPreferences.edit().putBoolean(PREF_KEEP_PASS, mKeepPass.isChecked()).commit();
                break;
            }
            case R.id.authorization : {
                // Hides any earlier error while the new check is running.
                mProgressBar.setVisibility(View.VISIBLE);
                mErrorAuth.setVisibility(View.INVISIBLE);

                // Получение и сохранение логина и пароля
                mLogin = mEditLogin.getText().toString();
                mPassword = mEditPassword.getText().toString();
                if (mKeepPass.isChecked()) {
                    // The login is always stored. The password is stored only when kept and is
                    // otherwise blanked, so GoalService then reads an empty password.
                    mPreferences.edit().putString(PREF_LOGIN, mLogin)
                            .putString(PREF_PASSWORD, mPassword).putBoolean(IS_KEEP_PASS, true).commit();
                }
                else {
                    mPreferences.edit().putString(PREF_LOGIN, mLogin)
                            .putString(PREF_PASSWORD, "").putBoolean(IS_KEEP_PASS, false).commit();
                }
                // mLogin and mPassword are set above before the task starts; AuthThread reads them
                // on its background thread.
                checkAuthorization();
                break;
            }
        }
    }


    private void checkAuthorization() {
        // Поток проверки авторизации и наличия интернета
        new AuthThread().execute();
    }


    private void startMainActivity() {
        Intent i = new Intent(getActivity(), MainActivity.class);
        // MainActivity gets the credentials as they were typed, even when the password was not
        // saved.
        i.putExtra(MainFragment.EXTRA_LOGIN, mLogin);
        i.putExtra(MainFragment.EXTRA_PASSWORD, mPassword);
        startActivity(i);
    }


    // Поток который проверяет наличие интернета и авторизацию
    private class AuthThread extends AsyncTask<Void,Void,String> {
        @Override
        protected String doInBackground(Void... arg) {
            // Runs off the main thread because checkAuth blocks on network I/O.
            return new GoalFetcher(mLogin, mPassword).checkAuth();
        }
        @Override
        protected void onPostExecute(String auth) {
            // Экран уже закрыт: показывать и открывать нечего
            if (getActivity() == null) return;
            // checkAuth returns AUTH_ERROR, AUTH_COMPLETE, or null after an IOException; null is
            // shown as a connection error.
            mProgressBar.setVisibility(View.INVISIBLE);
            if (auth == GoalFetcher.AUTH_ERROR) {
                mErrorAuth.setText(R.string.auth_error);
                mErrorAuth.setVisibility(View.VISIBLE);
            }
            else if (auth == null) {
                mErrorAuth.setText(R.string.conn_error);
                mErrorAuth.setVisibility(View.VISIBLE);
            }
            else if (auth == GoalFetcher.AUTH_COMPLETE) {
                startMainActivity();
                // Finishing the host activity keeps Back from returning to the login screen.
                getActivity().finish();
            }
        }
    }

}
