/*
 * Robolectric tests of SaveInformation against the application's shared preferences. A saved login
 * must not appear as plain text under the "data" entry of the "username" preferences, a fresh
 * instance must read it back, and changing the stored Android id must make it unreadable. The
 * favourites list accepts integer ids only.
 */
package com.syvitra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveInformationTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void loginIsStoredEncryptedUnderTheDevicesKey() {
        new Host();
        SaveInformation saver = new SaveInformation();
        // With fresh preferences nothing is loaded yet, so loadData reports false.
        assertFalse(saver.loadData(app));
        saver.SaveUserPass("demo", "secret7");
        // The stored string must not contain the username as written, so storing it unencoded
        // would fail here.
        assertFalse(app.getSharedPreferences("username", 0).getString("data", "").contains("demo"));
        SaveInformation again = new SaveInformation();
        assertTrue(again.loadData(app));
        assertEquals("demo", again.cachedUsername);
        assertEquals("secret7", again.cachedPassword);

        // After the Android id changes, reloading yields no user, so the saved login is tied to
        // that id.
        saver.SaveAndroidId("another device");
        saver.loadData(app);
        assertNull(saver.GetUser());
    }

    @Test
    public void favouritesKeepIntegerIdsOnly() {
        new Host();
        SaveInformation saver = new SaveInformation();
        saver.loadData(app);
        assertNull(saver.GetListFavorite());
        assertTrue(saver.SaveListFavorite(Arrays.asList(101, 103)));
        // A list of strings is refused, and the next assertion shows the earlier integer list is
        // kept.
        assertFalse(saver.SaveListFavorite(Arrays.asList("101")));
        assertEquals(Arrays.asList(101, 103), saver.GetListFavorite());
    }
}
