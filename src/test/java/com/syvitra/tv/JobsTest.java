/*
 * End-to-end Robolectric tests that drive the app the way a remote-control user would. Each test
 * gets a Host from Backend, or builds one, and feeds it step strings such as key:, text:, click:,
 * say:, item:, menu: and dialog:. It then checks the screen that results together with the shared
 * TVServices held in the static MainActivity.mainTVServices. Helpers read a TextView's text, pick
 * the list widget of the current screen and run a chain of steps. Asynchronous work is awaited
 * with host.settle on a condition before any assert that depends on it.
 */
package com.syvitra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test for each job of DESIGN.md, run as a user runs it against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Casts the view to TextView, so an id naming another kind of view throws ClassCastException;
     * the text comes back as a plain String so assertEquals can compare it.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AdapterView<?> list(Activity a) {
        // Chooses the list id by screen class: RecordingsMain shows a grid, ShowApps its apps
        // list, and every other screen is taken to use mainlist, so a screen without that id
        // yields null.
        return a.findViewById(a instanceof RecordingsMain ? R.id.gridview : a instanceof ShowApps ? R.id.apps_list : R.id.mainlist);
    }

    /** Does the steps in order and returns the screen they end on. */
    private static Activity steps(Host host, String... steps) throws Exception {
        // Steps run strictly in the order given; with no steps the current screen is returned
        // unchanged.
        for (String step : steps)
            host.step(step);
        return host.current();
    }

    /**
     * Reads the static field on each call, so it sees whichever TVServices was last set, not one
     * captured earlier.
     */
    private static TVServices tv() {
        return MainActivity.mainTVServices;
    }

    @Test
    public void start_showsInitializingThenOnlineWithTiles() throws Exception {
        // MainActivity is checked before any asynchronous work is let run: the status reads
        // Initializing and the Live tile is still hidden.
        Host host = Backend.withUser("demo", "secret7");
        MainActivity main = host.start(MainActivity.class, null);
        assertEquals("Initializing", text(main, R.id.status));
        assertEquals("v.20.00", text(main, R.id.version));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainview_live_control).getVisibility());

        // Waits until the status turns Online; the loop then requires all four tiles to be
        // visible.
        host.settle(() -> text(main, R.id.status).equals("Online"));
        assertEquals("Online", text(main, R.id.status));
        for (int tile : new int[]{R.id.mainview_live_control, R.id.mainview_ondemand_control,
                R.id.mainview_pvr_control, R.id.mainview_fav_control})
            assertEquals(View.VISIBLE, main.findViewById(tile).getVisibility());
    }

    @Test
    public void signIn_storesTheUserEncryptedAndTheNextLoadSignsIn() throws Exception {
        // With no stored user the start should lead to the login screen, which is awaited rather
        // than assumed to appear at once.
        Host host = Backend.withUser(null, null);
        host.start(MainActivity.class, null);
        host.settle(() -> host.current() instanceof LoginActivity);
        assertTrue(host.current() instanceof LoginActivity);

        assertTrue(steps(host, "text:username=demo", "text:password=secret7", "click:email_sign_in_button")
                instanceof MainActivity);
        // The value under key data in the password preferences must be non-empty and must not
        // contain the plain password, yet saver.GetPass still returns secret7, so it is stored in
        // a form that can be read back.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("password", 0).getString("data", "");
        assertFalse(stored.isEmpty() || stored.contains("secret7"));
        assertEquals("secret7", tv().saver.GetPass());

        // The user name and the four channels are checked only once TVServices reaches TV_READY.
        host.settle(() -> tv().GetState() == TVServices.TV_READY);
        assertEquals("demo", tv().mUser);
        assertEquals(4, tv().listChannels.size());
    }

    @Test
    public void profile_imagesAreStoredAndShown() throws Exception {
        Host host = Backend.signedIn();
        // After one wait step, each of the seven image names must exist in the app's files
        // directory.
        Activity main = host.step("wait:1");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        for (String name : new String[]{"live.png", "ondemand.png", "pvr.png", "fav.png", "logo.png", "back.png", "news.png"})
            assertTrue(name, new File(files, name).exists());
        assertEquals("Syvitra Demo", tv().proflabel);
        // The layout's placeholder is 16 pixels wide; the provider's tile is 32.
        ImageView live = main.findViewById(R.id.mainview_live_image);
        // A width of 32 proves the tile shows the stored file rather than the layout's default.
        assertEquals(32, ((BitmapDrawable) live.getDrawable()).getBitmap().getWidth());

        Activity guide = host.step("key:ENTER");
        // getView with a null convertView builds row 0 afresh from the adapter.
        ImageView logo = list(guide).getAdapter().getView(0, null, list(guide)).findViewById(R.id.img);
        assertEquals(32, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void mainRemote_tilesAndSpokenWordsOpenTheScreens() throws Exception {
        Host host = Backend.signedIn();
        // Right then down from the first tile reaches the PVR tile, whose screen is opened with
        // content_type 0.
        Activity pvr = steps(host, "key:DPAD_RIGHT", "key:DPAD_DOWN", "key:ENTER");
        assertTrue(pvr instanceof ListRecordings);
        assertEquals(0, pvr.getIntent().getIntExtra("content_type", -1));

        // BACK returns to the main screen before SEARCH opens speech input; the spoken phrase in
        // the say step must open RecordingsMain.
        host.step("key:BACK");
        host.step("key:SEARCH");
        assertTrue(host.step("say:show_me_on_demand") instanceof RecordingsMain);
    }

    @Test
    public void channelGuide_digitsSelectAndEnterPlays() throws Exception {
        Host host = Backend.signedIn();
        Activity guide = host.step("key:ENTER");
        assertTrue(guide instanceof MainChannelList);
        // The guide lists all four channels with number 1 selected, and row 3 shows number 42 with
        // Top Hits.
        assertEquals(4, list(guide).getCount());
        assertEquals("1 - News One", text(guide, R.id.txtChannelSelected));
        assertFalse(text(guide, R.id.ondem_0).isEmpty());
        View row = list(guide).getAdapter().getView(3, null, list(guide));
        assertEquals("42", ((TextView) row.findViewById(R.id.channel)).getText().toString());
        assertEquals("Top Hits", ((TextView) row.findViewById(R.id.button1)).getText().toString());

        // Typing 4 then 2 must select channel number 42, not channel 4; the selection lands
        // asynchronously, so it is awaited.
        steps(host, "key:4", "key:2");
        host.settle(() -> text(guide, R.id.txtChannelSelected).equals("42 - Music Live"));
        assertEquals("42 - Music Live", text(guide, R.id.txtChannelSelected));

        // Two ENTER presses are needed before PlayerActivity is current. Its data is Backend.URL
        // with https replaced by http plus /live/104/index.m3u8, so channel number 42 has id 104.
        host.step("key:ENTER");
        Activity player = host.step("key:ENTER");
        assertTrue(player instanceof PlayerActivity);
        assertEquals(Backend.URL.replace("https", "http") + "/live/104/index.m3u8", player.getIntent().getDataString());
        assertEquals(104, player.getIntent().getIntExtra("ChanID", 0));
    }

    @Test
    public void channelMenu_favouritesAndFontAreStored() throws Exception {
        Host host = Backend.signedIn();
        host.step("key:ENTER");
        // Adding to favourites acts on channel 101, the first row, marking it in memory and as the
        // first stored favourite.
        steps(host, "key:MENU", "menu:AddtoFavorites");
        assertTrue(tv().GetChannel(101).isFavorite);
        assertEquals(101, tv().saver.GetListFavorite().get(0));

        // IncFont must leave the stored display font at 28.
        steps(host, "key:MENU", "menu:IncFont");
        assertEquals(28, tv().saver.GetDisplayFont());

        // Removing clears both the channel's flag and the stored list.
        steps(host, "key:MENU", "menu:RemovefromFavorites");
        assertFalse(tv().GetChannel(101).isFavorite);
        assertTrue(tv().saver.GetListFavorite().isEmpty());
    }

    @Test
    public void favourites_listOnlyFavouriteChannels() throws Exception {
        Host host = Backend.signedIn();
        // Channel 103 is made a favourite directly through TVServices before the favourites tile
        // is opened.
        tv().AddFavoriteChannel(103);
        Activity favourites = steps(host, "key:DPAD_RIGHT", "key:DPAD_DOWN", "key:DPAD_DOWN", "key:ENTER");
        // The favourites screen is the channel list started with regular=1, and it shows only
        // channel 103, number 3.
        assertEquals(1, favourites.getIntent().getIntExtra("regular", 0));
        assertEquals(1, list(favourites).getCount());
        assertEquals("3 - Kids Zone", text(favourites, R.id.txtChannelSelected));
    }

    @Test
    public void playback_playsAKeyedLiveStreamWithTheChannelsKey() throws Exception {
        // signedIn is called for its effect on the shared TVServices; a fresh Host then starts the
        // player directly with channel 101's live URL, IsLive 1 and ChanID 101.
        Backend.signedIn();
        Host host = new Host();
        Channel news = tv().GetChannel(101);
        Activity player = host.start(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .setData(android.net.Uri.parse(news.liveUrl)).putExtra("IsLive", 1).putExtra("ChanID", 101));
        Player exo = ((PlayerView) player.findViewById(R.id.player_view)).getPlayer();
        // Waiting for either ready or an error lets a failure end the wait; the asserts then
        // demand no error and the ready state.
        host.settle(() -> exo.getPlaybackState() == Player.STATE_READY || exo.getPlayerError() != null);
        assertNull(exo.getPlayerError());
        assertEquals(Player.STATE_READY, exo.getPlaybackState());
    }

    @Test
    public void onDemand_gridOfCatchUpChannelsAndCategoriesFilteredBySpeech() throws Exception {
        Host host = Backend.signedIn();
        // Right then ENTER opens the on-demand grid of seven entries, with the channel label 1
        // News One at 0 and the category Documentary at 3.
        Activity grid = steps(host, "key:DPAD_RIGHT", "key:ENTER");
        assertTrue(grid instanceof RecordingsMain);
        assertEquals(7, list(grid).getCount());
        assertEquals("1 News One", list(grid).getItemAtPosition(0));
        assertEquals("Documentary", list(grid).getItemAtPosition(3));
        host.step("key:DPAD_RIGHT");
        // After moving right, the second child's text colour must be opaque black, 0xFF000000.
        assertEquals(0xFF000000, ((TextView) list(grid).getChildAt(1)).getCurrentTextColor());

        // Saying nature filters the grid to one entry, which opens with category Nature. Two BACK
        // presses then close that screen and clear the filter, restoring all seven entries.
        steps(host, "key:SEARCH", "say:nature");
        assertEquals(1, list(grid).getCount());
        assertEquals("Nature", host.step("item:0").getIntent().getStringExtra("category"));
        host.step("key:BACK");
        host.step("key:BACK");
        assertEquals(7, list(grid).getCount());

        // Item 4 opens a category list with content_type 3 and category Drama.
        Activity category = host.step("item:4");
        assertEquals(3, category.getIntent().getIntExtra("content_type", 0));
        assertEquals("Drama", category.getIntent().getStringExtra("category"));
    }

    @Test
    public void catchUp_pastEntriesOfAChannelPlay() throws Exception {
        Host host = Backend.signedIn();
        // Item 0, News One, opens its catch-up list with content_type 2.
        Activity entries = steps(host, "key:DPAD_RIGHT", "key:ENTER", "item:0");
        assertEquals(2, entries.getIntent().getIntExtra("content_type", 0));
        // now is in seconds, like endT. The expected count is the number of channel 101's EPG
        // entries that have already ended, and every listed entry must have ended.
        long now = System.currentTimeMillis() / 1000;
        int past = 0;
        for (int i = 0; i < tv().GetChannel(101).epgArray.length(); i++)
            past += tv().GetChannel(101).GetEPGByIndex(i).endT < now ? 1 : 0;
        assertEquals(past, list(entries).getCount());
        for (int i = 0; i < list(entries).getCount(); i++)
            assertTrue(((ChannelEPG) list(entries).getItemAtPosition(i)).endT < now);

        Activity player = host.step("item:0");
        assertTrue(player instanceof PlayerActivity);
        // Playing the first entry passes a content_link under /catchup/101/ on the local backend.
        assertTrue(player.getIntent().getStringExtra("content_link").startsWith("http://localhost:47443/catchup/101/"));
    }

    @Test
    public void category_groupsPartsAndPlaysAShowWithTheToken() throws Exception {
        Host host = Backend.signedIn();
        // Item 3, Documentary, lists two shows, the second being Ocean Life; opening it lists two
        // parts with content_type 4.
        Activity shows = steps(host, "key:DPAD_RIGHT", "key:ENTER", "item:3");
        assertEquals(2, list(shows).getCount());
        assertEquals("Ocean Life", list(shows).getItemAtPosition(1));

        Activity parts = host.step("item:1");
        assertEquals(4, parts.getIntent().getIntExtra("content_type", 0));
        assertEquals(2, list(parts).getCount());

        Activity player = host.step("item:1");
        // The link carries the text after token= in server 1's link, then the part's TMSId OD1002.
        // The next assert rules out a token that was never set, which would show as the text null.
        assertEquals("http://localhost:47443/live/OnDemand.php?token=" + tv().GetServerLinkById(1).split("token=")[1]
                + "&tmsid=OD1002", player.getIntent().getStringExtra("content_link"));
        assertFalse(tv().GetServerLinkById(1).endsWith("token=null"));
    }

    @Test
    public void recordings_listPlayAndDelete() throws Exception {
        Host host = Backend.signedIn();
        Activity schedules = steps(host, "key:DPAD_RIGHT", "key:DPAD_DOWN", "key:ENTER");
        // Row 0 is the Configure Recording action; row 2 is a series schedule whose description
        // mentions weekly recurrence and a roll-over limit of 2.
        assertEquals("Configure Recording ... ", list(schedules).getItemAtPosition(0));
        ListRecordings.PVRec series = (ListRecordings.PVRec) list(schedules).getItemAtPosition(2);
        assertTrue(series.desc.contains("Weekly - Max rec to roll 2"));

        // This series has two recordings; playing the first passes channel 102's live_sec_key as
        // content_key and a /pvr/2/ link.
        Activity recordings = host.step("item:2");
        assertEquals(2, list(recordings).getCount());
        Activity player = host.step("item:0");
        assertEquals(tv().GetChannel(102).live_sec_key, player.getIntent().getStringExtra("content_key"));
        assertTrue(player.getIntent().getStringExtra("content_link").startsWith("http://localhost:47443/pvr/2/"));

        // Two BACKs return to the schedules list and its row count is kept. DPAD_UP, DPAD_LEFT and
        // confirming the dialog must delete schedule 1, removing it from TVServices and leaving
        // one row fewer.
        host.step("key:BACK");
        int rows = list(host.step("key:BACK")).getCount();
        steps(host, "key:DPAD_UP", "key:DPAD_LEFT", "dialog:yes");
        host.settle(() -> tv().findRecording2(1) == null);
        assertNull(tv().findRecording2(1));
        assertEquals(rows - 1, list(host.current()).getCount());
    }

    @Test
    public void scheduleRecording_sendsChannelTimesAndSeries() throws Exception {
        Host host = Backend.signedIn();
        steps(host, "key:DPAD_RIGHT", "key:DPAD_DOWN", "key:ENTER");
        // Item 0 opens ConfigurePVR. After saving, the app must be back on MainActivity with the
        // latest dialog closed, and the added schedule must carry channel 103, weekly series, and
        // maxBeforeRoll 15.
        assertTrue(host.step("item:0") instanceof ConfigurePVR);
        Calendar start = ConfigurePVRTest.tomorrowAt(20, 30);
        PVRecordings added = ConfigurePVRTest.save(host, start, 2, 1, 1, 1);
        assertTrue(host.current() instanceof MainActivity);
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(103, added.cid);
        // endepoch is in seconds, so one hour after a start of tomorrow at 20:30 is start/1000 +
        // 3600.
        assertEquals(start.getTimeInMillis() / 1000 + 3600, added.endepoch);
        assertTrue(added.IsSeries);
        assertEquals(0, added.repeatInterval);
        assertEquals(15, added.maxBeforeRoll);
    }

    @Test
    public void listSearch_filtersRowsAndBackClearsIt() throws Exception {
        Host host = Backend.signedIn();
        // Item 5 opens a category with two shows. Saying space keeps only Space Race, and BACK
        // restores both while staying on ListRecordings.
        Activity shows = steps(host, "key:DPAD_RIGHT", "key:ENTER", "item:5");
        assertEquals(2, list(shows).getCount());
        steps(host, "key:SEARCH", "say:space");
        assertEquals(1, list(shows).getCount());
        assertEquals("Space Race", ((OnDemand.OnDemandItem) list(shows).getItemAtPosition(0)).name);
        host.step("key:BACK");
        assertEquals(2, list(shows).getCount());
        assertTrue(host.current() instanceof ListRecordings);
    }

    @Test
    public void appList_listsLaunchableAppsAndLaunchesOne() throws Exception {
        // ShowApps runs on its own Host and lists two launchable apps. Clicking position 0 starts
        // com.syvitra.tv.MainActivity, read from the shadow's record of started intents.
        Host host = new Host();
        Activity apps = host.start(ShowApps.class, null);
        assertEquals(2, list(apps).getCount());
        TextView label = list(apps).getAdapter().getView(0, null, list(apps)).findViewById(R.id.item_app_label);
        assertEquals("Syvitra TV", label.getText().toString());

        list(apps).performItemClick(null, 0, 0);
        Intent launched = shadowOf(apps).getNextStartedActivity();
        assertEquals("com.syvitra.tv.MainActivity", launched.getComponent().getClassName());
    }
}
