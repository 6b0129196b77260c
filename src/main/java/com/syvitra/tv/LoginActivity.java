/*
 * Collects a username and password, prefilled from the shared TVServices, and stores them once
 * they pass a basic check. The Done action, an IME_NULL action and the sign-in button all run
 * attemptLogin. attemptLogin saves through the saver, updates the credentials and state on the
 * same TVServices object, and finishes. Digit keys pressed on the username field are appended by
 * setTextString instead of by the EditText's default handling.
 */
package com.syvitra.tv;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class LoginActivity extends Activity {
    /**
     * The shared TVServices from MainActivity; onCreate reads mUser and mPass from this one
     * instance and attemptLogin writes them back to it.
     */
    TVServices tv;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * Time in milliseconds of the last digit accepted, used by setTextString to throttle input.
     */
    private long lastDigitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        tv = MainActivity.mainTVServices;

        // Set up the login form.

        mEmailView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);


        mEmailView.requestFocus();
        mEmailView.setText(tv.mUser);
        mPasswordView.setText(tv.mPass);


        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the action an Enter key sends, so Enter on the password field logs
                // in as well as the soft Done action.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mSignInButton = findViewById(R.id.email_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                attemptLogin();
            }
        });

        mEmailView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {

                // Digits are consumed and appended by setTextString, and DEL is consumed with no
                // change, so that key cannot erase the field; all other keys get the default
                // handling.
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_0:
                        setTextString("0");
                        return true;
                    case KeyEvent.KEYCODE_1:
                        setTextString("1");
                        return true;
                    case KeyEvent.KEYCODE_2:
                        setTextString("2");
                        return true;
                    case KeyEvent.KEYCODE_3:
                        setTextString("3");
                        return true;
                    case KeyEvent.KEYCODE_4:
                        setTextString("4");
                        return true;
                    case KeyEvent.KEYCODE_5:
                        setTextString("5");
                        return true;
                    case KeyEvent.KEYCODE_6:
                        setTextString("6");
                        return true;
                    case KeyEvent.KEYCODE_7:
                        setTextString("7");
                        return true;
                    case KeyEvent.KEYCODE_8:
                        setTextString("8");
                        return true;
                    case KeyEvent.KEYCODE_9:
                        setTextString("9");
                        return true;
                    case KeyEvent.KEYCODE_DEL:
                        return  true;
                }
                return false;
            }
        });
    }



    public void setTextString(String digit)
    {
        // onKey fires for both the down and the up event of a press, so without this one-second
        // gap each press would append its digit twice; a second digit typed within a second of the
        // first is dropped too.
        if ((System.currentTimeMillis() - lastDigitTime) < 1000)
            return;

        lastDigitTime = System.currentTimeMillis();
        String text = mEmailView.getText().toString();
        text += digit;
        mEmailView.setText(text);
        // Moves the cursor to the end so that the next digit lands after the existing text.
        mEmailView.setSelection(mEmailView.getText().length());
    }

    private void attemptLogin()
    {
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // An empty password is accepted; only a non-empty one shorter than 5 characters is
        // rejected, so 'abcd' fails and 'abcde' passes.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password))
        {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Checked after the password, so when both checks fail, focus goes to the username field.
        if (TextUtils.isEmpty(email))
        {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel)
        {
            focusView.requestFocus();
        } else
        {
            // Hands the pair to the saver and updates the fields that onCreate prefills from, then
            // sets the state and closes.
            tv.saver.SaveUserPass(email, password);
            tv.mUser = email;
            tv.mPass = password;

            tv.state = TVServices.TV_EMPTY_DATA;
            finish();
        }
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }
}
