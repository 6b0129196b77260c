/*
 * Checks LoginActivity's field checks on the sign-in button, starting from a fresh TVServices in
 * the login state: a missing user name and a short password are flagged, while an empty password
 * is accepted and closes the screen.
 */
package com.syvitra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void refusesAnEmptyUserAndShortPasswordsButNotAnEmptyOne() throws Exception {
        Host host = new Host();
        MainActivity.mainTVServices = new TVServices(RuntimeEnvironment.getApplication());
        MainActivity.mainTVServices.state = TVServices.ERROR_OPENED_LOGINPAGE;
        LoginActivity login = host.start(LoginActivity.class, null);
        EditText user = login.findViewById(R.id.username);
        EditText pass = login.findViewById(R.id.password);

        // Only a four-character password is set, so both fields get their error and focus moves to
        // the user name.
        host.step("text:password=abcd");
        host.step("click:email_sign_in_button");
        assertEquals(login.getString(R.string.error_field_required), user.getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password), pass.getError().toString());
        assertTrue(user.hasFocus());

        // With a user name but the same short password, the user error clears yet the screen stays
        // open.
        host.step("text:username=demo");
        host.step("click:email_sign_in_button");
        assertNull(user.getError());
        assertFalse(login.isFinishing());

        // An empty password goes through: the activity finishes, the state becomes TV_EMPTY_DATA
        // and the stored password is empty.
        host.step("text:password=");
        host.step("click:email_sign_in_button");
        assertTrue(login.isFinishing());
        assertEquals(TVServices.TV_EMPTY_DATA, MainActivity.mainTVServices.state);
        assertEquals("", MainActivity.mainTVServices.saver.GetPass());
    }
}
