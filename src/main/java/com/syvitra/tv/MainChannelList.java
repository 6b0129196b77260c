/*
 * Shows a full-screen TV channel list in which each row carries a channel number, a logo, a
 * favorite star and up to eight program-guide cells, beside a panel for the selected channel and a
 * small live HLS preview. onCreate fills the adapter with channel ids from tvServices, keeping
 * only favorites when the intent type is 1, and sizes the preview. onResume starts a once-a-second
 * ticker, restores the last saved channel's row, rounds the guide start down to a half hour and
 * starts the preview. Number keys collect digits that the ticker turns into a row jump after two
 * seconds. A second press on the selected row, or a logo click, opens PlayerActivity through
 * PlayList. The handlers share selectedid (row), programGuideStartTime (Unix seconds) and
 * PreviewRunning.
 */
package com.syvitra.tv;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainChannelList extends AppCompatActivity {

    /**
     * Key of the intent extra that onCreate reads into type; a value of 1 lists only favorite
     * channels and titles the screen Favorite Channels, and any other value lists every channel.
     */
    public static final String LIST_CHAN_TYPE = "regular";

    /**
     * Request code given to startActivityForResult for voice search; onActivityResult acts only on
     * results carrying it.
     */
    private static final int SPEECH_REQUEST_CODE = 0;

    private static final CookieManager defaultCookieManager;

    static {
        defaultCookieManager = new CookieManager();
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the host that sent them.
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
    /**
     * 1 means favorites only; set once in onCreate from the intent and read by
     * UpdateChannelAdapter and the title refresh.
     */
    int type = 0;
    /**
     * Each row holds an Integer channel id (cid), not a Channel; every reader casts with (int) and
     * looks the channel up through tvServices.GetChannel.
     */
    ChannelListAdapter channelAdapter;
    ProgressDialog dialog;
    /**
     * Created in onCreate on the UI thread; carries the ticker's delayed reposts, so it must exist
     * before onResume runs the ticker.
     */
    private Handler mHandler;
    /**
     * onItemClick ignores clicks while this is negative, and Enter acts on typed digits or the
     * focused row only while it is positive; onResume and a plain Enter reset it to 0.
     */
    private Long PressDownStart = 0L;
    /**
     * Dp sizes for one half-hour guide column, the text and the row height; UpdateFonts recomputes
     * width and height from the font, and getView converts all three to pixels.
     */
    public int S30minuteWidth = 180;
    public int S30minuteFont = 23;
    public int S30minuteHeight = 60;

    /**
     * Assigned straight to a layout width, so it is pixels, not dp; used for a program shorter
     * than 30 minutes, whose whole-half-hour width comes out as 0.
     */
    public int GuideMinWidth = 80;
    /**
     * Digits typed so far; runChannel and the search key clear it, while stopTimerChannelNumber
     * leaves it as it is.
     */
    private String channelSelect = "";

    /**
     * Adapter row of the current selection; it drives the detail panel, the menu actions and the
     * guide arrows.
     */
    int selectedid =0;
    /**
     * Row whose preview was last started; DidChannelSelectionChange compares the list selection
     * with it to choose between preview and full playback.
     */
    int PreviewRunning=0;
    private boolean timer_set = false;
    private int CHANNEL_SELECT_TIMER = 2000;
    /**
     * Deadline in milliseconds for the typed number; the ticker checks it once a second, so the
     * jump happens between about two and three seconds after the last digit.
     */
    private long channel_number_timeout = 0L;
    /**
     * Next time in milliseconds at which UpdateTimeOnPage redraws the title and the guide; 0 at
     * start, so the first tick always refreshes.
     */
    private long header_date_timeout = 0L;
    private int mInterval = 1000;
    /**
     * Ticks once per mInterval (1000 ms) and reposts itself. The loop ends when finishTimer is
     * true at the start of a tick, or when the screen is destroyed. PlayList sets it, and
     * onResume clears it and restarts the loop.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            if ( finishTimer )
                return;

            // A typed number runs only once its deadline has passed; runChannel clears timer_set,
            // so it runs once.
            if (timer_set) {
                if (channel_number_timeout < System.currentTimeMillis())
                    runChannel();
            }
            UpdateTimeOnPage();
            // Reposting from inside run keeps one tick per second without a second timer.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };
    /**
     * Set by PlayList before the player activity opens, so the ticker stops while that screen is
     * in front.
     */
    public boolean finishTimer = false;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    TVServices tvServices;
    /**
     * Day of the year, taken again at each ten-minute refresh.
     */
    public int todays_day;

    /**
     * Unix time in seconds at the guide's left edge; the header labels, the first cell's width and
     * the detail panel's program all come from it.
     */
    private long programGuideStartTime;

    /**
     * Keyboard or remote movement of the list selection becomes the new selectedid; with forceit
     * false UpdateView scrolls only when the position really changed.
     */
    AdapterView.OnItemSelectedListener listSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            UpdateView(position, false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Redraws the panel for the row already selected, leaving the selection as it is.
            UpdateView(selectedid, false);
        }
    };

    /**
     * A first click on a different row starts its preview. A click on the row already previewing
     * opens full playback. Header rows are ignored, and positions past the end fall through to
     * onRowNumber, which resets to row 0.
     */
    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View siteView, int position, long id) {
            if (PressDownStart < 0)
                return;
            if (channelAdapter.getCount() <= position)
                return;

            Object o = channelAdapter.getItem(position);
            if (o == null) {
                onRowNumber(position);
                return;
            }
            stopTimerChannelNumber();
            if (o instanceof Header) {
                return;
            } else {
                selectedid = position;
                // Compares the list's own selected position, not the clicked one, with the
                // previewed row; a difference restarts the preview, and a match plays the clicked
                // channel full screen.
                if ( DidChannelSelectionChange() )
                    RunChannelPreview();
                else {
                    // Rows other than headers hold Integer channel ids.
                    Integer ch = (Integer) o;
                    PlayList(ch);
                }
            }
        }
    };

    /**
     * Takes Unix seconds and labels seven header columns 30 minutes apart, at offsets of 0 to
     * 10800 seconds; for example a start of 3600 gives labels at 3600, 5400, 7200 and so on up to
     * 14400 seconds. It ends with UpdateView, whose adapter refresh redraws every row's cells
     * against the new start.
     */
    public void UpdateViewProgramGuideTime(long newStart) {
        programGuideStartTime = newStart;
        SimpleDateFormat tv_txt = new SimpleDateFormat("EEE dd hh:mm aaa", Locale.US);
        // Date takes milliseconds, so the seconds are multiplied by 1000 in long arithmetic.
        String s0 = tv_txt.format(new Date(programGuideStartTime * 1000));
        TextView view0 = findViewById(R.id.ondem_0);
        // The new start is already stored when this returns, so later redraws still use it.
        if ( view0 == null )
            return;
        view0.setText(s0);
        String s1 = tv_txt.format(new Date((programGuideStartTime + 1800)  * 1000));
        TextView view1 = findViewById(R.id.ondem_1);
        view1.setText(s1);
        String s2 = tv_txt.format(new Date((programGuideStartTime + 3600)  * 1000));
        TextView view2 = findViewById(R.id.ondem_2);
        view2.setText(s2);
        String s3 = tv_txt.format(new Date((programGuideStartTime + 5400)  * 1000));
        TextView view3 = findViewById(R.id.ondem_3);
        view3.setText(s3);
        String s4 = tv_txt.format(new Date((programGuideStartTime + 7200)  * 1000));
        TextView view4 = findViewById(R.id.ondem_4);
        view4.setText(s4);
        String s5 = tv_txt.format(new Date((programGuideStartTime + 7200 + 1800)  * 1000));
        TextView view5 = findViewById(R.id.ondem_5);
        view5.setText(s5);
        String s6 = tv_txt.format(new Date((programGuideStartTime + 7200 + 3600)  * 1000));
        TextView view6 = findViewById(R.id.ondem_6);
        view6.setText(s6);
        UpdateView(selectedid, false);
    }

    /**
     * Called on every tick but does work only once per ten minutes; each refresh sets the guide
     * start to the current second without rounding, so a guide scrolled with the arrows snaps back
     * to now.
     */
    public void UpdateTimeOnPage() {
        long currentTimeMiliseconds = System.currentTimeMillis();
        if (header_date_timeout < currentTimeMiliseconds) {
            // The deadline moves forward before the work, so an exception caught below still waits
            // ten minutes before the next try.
            header_date_timeout = currentTimeMiliseconds + (10 * 60 * 1000);    //  Check every 10 minutes
            Date today = null;
            try {
                today = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(today);
                todays_day = calendar.get(Calendar.DAY_OF_YEAR);

                SimpleDateFormat tv_txt = new SimpleDateFormat("EEE dd hh:mm aaa", Locale.US);
                String s = tv_txt.format(today);

                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (type == 1)
                    getSupportActionBar().setTitle(tvServices.proflabel + ": Favorite Channels                   " + s);
                else
                    getSupportActionBar().setTitle(tvServices.proflabel + ": List of Channels                    " + s);
                // Unlike onResume, the start passed here is not rounded to a half hour.
                UpdateViewProgramGuideTime(currentTimeMiliseconds / 1000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each digit restarts the two-second deadline and shows the digits typed so far on the
     * selectchannel button, brought above the list.
     */
    public void startTimerChannelNumber() {
        long time = System.currentTimeMillis();
        channel_number_timeout = time + CHANNEL_SELECT_TIMER;
        timer_set = true;
        Button b = findViewById(R.id.selectchannel);
        b.setVisibility(View.VISIBLE);
        b.setText(channelSelect);
        b.bringToFront();
    }

    /**
     * Hides the digit button; the typed digits stay in channelSelect.
     */
    public void stopTimerChannelNumber() {
        if ( timer_set ) {
            timer_set = false;
        }
        Button b = findViewById(R.id.selectchannel);
        b.setVisibility(View.INVISIBLE);
        b.setText("");
    }

    /**
     * Base-10 form of the check below.
     */
    public static boolean isInteger(String s) {
        return isInteger(s,10);
    }

    /**
     * Accepts an optional leading minus followed only by digits of the radix: "12" and "-5" pass,
     * while "", "-" and "1a" fail. Length is not checked, so "99999999999" passes and
     * Integer.parseInt then throws.
     */
    public static boolean isInteger(String s, int radix) {
        if(s.isEmpty()) return false;
        for(int i = 0; i < s.length(); i++) {
            if(i == 0 && s.charAt(i) == '-') {
                if(s.length() == 1) return false;
                else continue;
            }
            if(Character.digit(s.charAt(i),radix) < 0) return false;
        }
        return true;
    }

    /**
     * Turns the typed digits into a channel number and hands the first row whose channel has that
     * cnum to onRowNumber; typing 1 then 2 looks for cnum 12, and if it sits on row 5, row 5 is
     * selected, or played if it was already selected. "0" goes to row 0, and no match does
     * nothing. Any exception, such as an overflowing number, is swallowed, and the digits are
     * cleared in every case.
     */
    public boolean runChannel() {
        stopTimerChannelNumber();
        try {
            boolean is_int = isInteger(channelSelect);
            if(is_int ) {
                int selchannel = Integer.parseInt(channelSelect);
                if ( selchannel > 0 ) {
                    for ( int i=0; i < channelAdapter.getCount(); i++ ) {
                        // Header rows hold no channel id, so they are skipped before the cast.
                        if (channelAdapter.getItem(i) instanceof Header)
                            continue;
                        int cid = (int) channelAdapter.getItem(i);
                        Channel cc = tvServices.GetChannel(cid);
                        if ( cc != null ) {
                            if ( cc.cnum == selchannel ) {
                                onRowNumber(i);
                                break;
                            }
                        }
                    }
                }
                else
                    if ( selchannel == 0 ) {
                        onRowNumber(0);
                    }
            }
            else {
                int endlength = channelSelect.length();
                if (endlength > 0) {
                }
            }
        } catch(Exception e) {

        }
        channelSelect = "";
        return true;
    }

    /**
     * Opens the system speech recognizer with the free-form model; the spoken text comes back
     * through onActivityResult.
     */
    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Start the activity, the intent will be populated with the speech text
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    /**
     * Uses only the first hypothesis, split on whitespace, to ask tvServices for a channel. A
     * positive result is a channel number whose row becomes selectedid, which onResume then
     * redraws because bActivityResult is set. -1 closes the screen, and 0 or other negatives
     * change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);
            String[] ss = spokenText.split("\\s+");
            int ch = tvServices.FindMatchingChan(ss);
            if ( ch > 0 ) {
                //  Find the position in list
                for ( int i=0; i < channelAdapter.getCount(); i++ ) {
                    int cid = (int) channelAdapter.getItem(i);
                    Channel cc = tvServices.GetChannel(cid);
                    if ( cc != null && cc.cnum == ch ) {
                        selectedid = i;
                        break;
                    }
                }
            }
            else
            if ( ch < 0 ) {
                if ( ch == -1 )
                    finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles remote keys on release. Back and unlisted keys go to the default handling, arrows
     * move the guide or are consumed, and digits join the typed number.
     */
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        String selection = "";
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_HOME:
                finish();
                break;
            // Space, Menu and Bookmark all open the same popup menu for the selected row.
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MENU:
                ShowListMenu(selectedid);
                break;
            case KeyEvent.KEYCODE_BOOKMARK:
                ShowListMenu(selectedid);
                break;
            // Delete replays the last channel PlayList saved.
            case KeyEvent.KEYCODE_DEL:
                PlayList(tvServices.saver.GetLastSelectedChannel());
                break;
            case KeyEvent.KEYCODE_SEARCH:
                channelSelect = "";
                // Marks the coming onResume as a return from speech search, so it only redraws.
                bActivityResult = true;
                displaySpeechRecognizer();
                return true;
            case KeyEvent.KEYCODE_ENTER:
                if (PressDownStart > 0) {
                    if (channelSelect.length() > 0) {
                        runChannel();
                        return true;
                    } else {
                        ListView m = findViewById(R.id.mainlist);
                        int selected = m.getSelectedItemPosition();
                        onRowNumber(selected);
                        // Enter selects the focused row, or plays it when it is already selected,
                        // through onRowNumber.
                        return super.onKeyUp(keyCode, event);
                    }
                }
                PressDownStart = 0L;
                return super.onKeyUp(keyCode, event);

            // The release is consumed here; the list's own movement reaches listSelectedListener.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return true;
            // Moves the guide to the selected channel's previous program time; when that equals
            // the current start it steps back 30 minutes instead, so 7200 becomes 5400 seconds.
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if ( channelAdapter.getCount() <= selectedid )
                    return false;
                int cid = (int) channelAdapter.getItem(selectedid);
                Channel cc = tvServices.GetChannel(cid);
                long prevT = cc.GetPrevProgramGuide(programGuideStartTime);
                if ( programGuideStartTime == prevT ) {
                    prevT -= (30 * 60);
                }
                UpdateViewProgramGuideTime(prevT);
                return true;
            }
            // Mirror of the left arrow: the next program time, or 30 minutes ahead when the
            // channel returns the same start, so 7200 becomes 9000 seconds.
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if ( channelAdapter.getCount() <= selectedid )
                    return false;
                int cid = (int) channelAdapter.getItem(selectedid);
                Channel cc = tvServices.GetChannel(cid);
                long nextT = cc.GetNextProgramGuide(programGuideStartTime);
                if ( programGuideStartTime == nextT ) {
                    nextT += (30 * 60);
                }
                UpdateViewProgramGuideTime(nextT);
                return true;
            }
            case KeyEvent.KEYCODE_0:
                selection = "0";
                break;
            case KeyEvent.KEYCODE_1:
                selection = "1";
                break;
            case KeyEvent.KEYCODE_2:
                selection = "2";
                break;
            case KeyEvent.KEYCODE_3:
                selection = "3";
                break;
            case KeyEvent.KEYCODE_4:
                selection = "4";
                break;
            case KeyEvent.KEYCODE_5:
                selection = "5";
                break;
            case KeyEvent.KEYCODE_6:
                selection = "6";
                break;
            case KeyEvent.KEYCODE_7:
                selection = "7";
                break;
            case KeyEvent.KEYCODE_8:
                selection = "8";
                break;
            case KeyEvent.KEYCODE_9:
                selection = "9";
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        // Cases that break without a digit append nothing but still restart the two-second timer
        // and show the button.
        channelSelect = channelSelect + selection;
        startTimerChannelNumber();
        return super.onKeyUp(keyCode, event);
    }
    /**
     * Marks a non-channel row; the click handler, runChannel and onRowNumber all check for it,
     * though UpdateChannelAdapter adds only channel ids.
     */
    public static class Header {
        public final String name;
        public Header(@NonNull String name) {
            this.name = name;
        }
    }

    // Adapter
    public class ChannelListAdapter extends ArrayAdapter<Object> {
        private MainChannelList mv;
        public ChannelListAdapter(MainChannelList mv, Context context) {
            super(context, 0);
            this.mv = mv;
        }

        /**
         * Returns null past the end instead of throwing, so callers can test for null.
         */
        @Override
        public Object getItem(int position) {
            if (super.getCount() <= position)
                return null;
            return super.getItem(position);
        }

        @Override
        public int getViewTypeCount() {

            // One layout for every row, so any recycled view fits any position.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            Object o = getItem(position);
            if ((o instanceof Channel))
                return 1;
            else
                return 0;
        }

        /**
         * Fills one row: number, logo, favorite star and up to eight program cells starting at the
         * guide start. The first cell's width comes from the time left after the guide start and
         * later cells from their full length, in whole half-hours times the column width; 3600
         * seconds left gives two columns. Any exception is printed and null is returned.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                int cid = (int) getItem(position);
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = LayoutInflater.from(getContext());
                    v = vi.inflate(R.layout.list_single, null, true);
                }
                TextView cnumtv = v.findViewById( R.id.channel);
                 ImageView imgview = v.findViewById(R.id.img);
                 ImageView favimage = v.findViewById( R.id.fav);

                TextView zone1 = v.findViewById( R.id.button1);
                TextView zone2 = v.findViewById( R.id.button2);
                TextView zone3 = v.findViewById( R.id.button3);
                TextView zone4 = v.findViewById( R.id.button4);
                TextView zone5 = v.findViewById( R.id.button5);
                TextView zone6 = v.findViewById( R.id.button6);
                TextView zone7 = v.findViewById( R.id.button7);
                TextView zone8 = v.findViewById( R.id.button8);

                // These arrow buttons and header labels belong to the activity, not the row; every
                // row draw resizes them so the header columns match the cell widths.
                Button left = findViewById(R.id.left);
                Button right = findViewById(R.id.right);

                TextView headr1 = findViewById(R.id.ondem_0);
                TextView headr2 = findViewById(R.id.ondem_1);
                TextView headr3 = findViewById(R.id.ondem_2);
                TextView headr4 = findViewById(R.id.ondem_3);
                TextView headr5 = findViewById(R.id.ondem_4);
                TextView headr6 = findViewById(R.id.ondem_5);
                TextView headr7 = findViewById(R.id.ondem_6);

                // Recycled row views may still show cells from another channel, so all eight start
                // hidden and only cells with guide data are shown again.
                zone1.setVisibility(View.GONE);
                zone2.setVisibility(View.GONE);
                zone3.setVisibility(View.GONE);
                zone4.setVisibility(View.GONE);
                zone5.setVisibility(View.GONE);
                zone6.setVisibility(View.GONE);
                zone7.setVisibility(View.GONE);
                zone8.setVisibility(View.GONE);

                Channel et = tvServices.GetChannel(cid);
                // An unknown id leaves the row with every cell hidden.
                if (et == null)
                    return v;
                cnumtv.setText(et.cnum_string);

                // The logo is a file name inside the app's files directory; with no logo set, the
                // image view's visibility is left as the recycled view had it.
                if (et.logo != null) {
                    File file = new File(getContext().getFilesDir(),et.logo);
                    if (file.exists() ) {
                        Uri uri = Uri.fromFile(file);
                        imgview.setImageURI(uri);
                        imgview.setVisibility(View.VISIBLE);
                    }
                    else
                        imgview.setVisibility(View.INVISIBLE);
                }

                Resources r = getResources();
                // Dp to pixels for this screen; 180 dp at a density of 2.0 becomes 360 px.
                int px30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mv.S30minuteWidth, r.getDisplayMetrics());
                int dp30H = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mv.S30minuteHeight, r.getDisplayMetrics());
                int FontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mv.S30minuteFont, r.getDisplayMetrics());

                if (et.isFavorite) {
                    ViewGroup.LayoutParams p = favimage.getLayoutParams();
                    // The star is a square half the row height.
                    p.width = dp30H / 2;
                    p.height = dp30H / 2;
                    favimage.setLayoutParams(p);
                    favimage.setImageResource(R.drawable.favouritesicon);

                    favimage.setVisibility(View.VISIBLE);
                } else
                    favimage.setVisibility(View.INVISIBLE);

                ViewGroup.LayoutParams p = left.getLayoutParams();
                p.width = dp30H;
                p.height = dp30H/2;
                left.setLayoutParams(p);

                p = right.getLayoutParams();
                p.width = dp30H;
                p.height = dp30H/2;
                right.setLayoutParams(p);

                p = headr1.getLayoutParams();
                p.width = px30;
                p.height = dp30H/2;
                headr1.setLayoutParams(p);

                p = headr2.getLayoutParams();
                p.width = px30;
                p.height = dp30H/2;
                headr2.setLayoutParams(p);

                p = headr3.getLayoutParams();
                p.width = px30;
                p.height = dp30H/2;
                headr3.setLayoutParams(p);

                p = headr4.getLayoutParams();
                p.width = px30;
                p.height = dp30H/2;
                headr4.setLayoutParams(p);

                p = headr5.getLayoutParams();
                p.width = px30;
                p.height = dp30H/2;
                headr5.setLayoutParams(p);

                p = headr6.getLayoutParams();
                p.width = px30;
                p.height = dp30H/2;
                headr6.setLayoutParams(p);

                p = headr7.getLayoutParams();
                p.width = px30;
                p.height = dp30H/2;
                headr7.setLayoutParams(p);

                //  Channel Number
                cnumtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
                p = cnumtv.getLayoutParams();
                p.height = dp30H;
                p.width = dp30H;
                cnumtv.setLayoutParams(p);

                //  Image
                p = imgview.getLayoutParams();
                p.width = dp30H;
                p.height = dp30H;
                imgview.setLayoutParams(p);
                imgview.setClickable(true);
                // A logo tap plays that channel; the tag keeps the Integer cid that
                // logoClickHandler reads back.
                imgview.setOnClickListener(mv.logoClickHandler);
                imgview.setTag(et.cid);

                   // A negative index means no guide entry at the guide start, and all cells stay
                   // hidden.
                   int idx = et.GetIndexforEPG(mv.programGuideStartTime);
                if (idx >= 0) {
                    ChannelEPG ce = et.GetEPGByIndex(idx);
                    if (ce == null )
                        return v;
                    String name = ce.GetShortName();
                    // Only the first cell measures from the guide start, so a program already
                    // under way shows just its remaining part.
                    long secsleft = ce.endT - mv.programGuideStartTime;
                    if (secsleft > 0) {
                        zone1.setText(name);
                        zone1.setVisibility(View.VISIBLE);
                        zone1.setTag(et.cid);
                        zone1.setClickable(false);
                        zone1.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
                        p = zone1.getLayoutParams();
                        // Integer division keeps whole half-hours: 2700 seconds gives one column,
                        // and anything under 1800 gives 0, which falls back to GuideMinWidth.
                        p.width = (int) (secsleft / (30 * 60)) * px30;
                        if (p.width == 0)
                            p.width = GuideMinWidth;
                        p.height = dp30H;
                        zone1.setLayoutParams(p);
                    }
                    idx++;
                    ce = et.GetEPGByIndex(idx);
                    // The row stops at the first missing entry, leaving the remaining cells
                    // hidden.
                    if (ce == null )
                        return v;
                    name = ce.GetShortName();
                    secsleft = ce.endT - ce.startT;
                    if (secsleft > 0) {
                        zone2.setText(name);
                        zone2.setVisibility(View.VISIBLE);
                        zone2.setTag(et.cid);
                        zone2.setClickable(false);
                        zone2.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
                        p = zone2.getLayoutParams();
                        p.width = (int) (secsleft / (30 * 60)) * px30;
                        if (p.width == 0)
                            p.width = GuideMinWidth;
                        p.height = dp30H;
                        zone2.setLayoutParams(p);
                    }
                    idx++;
                    ce = et.GetEPGByIndex(idx);
                    if (ce == null )
                        return v;
                    name = ce.GetShortName();
                    secsleft = ce.endT - ce.startT;
                    if (secsleft > 0) {
                        zone3.setText(name);
                        zone3.setVisibility(View.VISIBLE);
                        zone3.setTag(et.cid);
                        zone3.setClickable(false);
                        zone3.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
                        p = zone3.getLayoutParams();
                        p.width = (int) (secsleft / (30 * 60)) * px30;
                        if (p.width == 0)
                            p.width = GuideMinWidth;
                        p.height = dp30H;
                        zone3.setLayoutParams(p);
                    }
                    idx++;
                    ce = et.GetEPGByIndex(idx);
                    if (ce == null )
                        return v;
                    name = ce.GetShortName();
                    // From the fourth cell on there is no positive-length test, so the cell is
                    // shown whenever the entry exists.
                    secsleft = ce.endT - ce.startT;
                    {
                        zone4.setText(name);
                        zone4.setVisibility(View.VISIBLE);
                        zone4.setTag(et.cid);
                        zone4.setClickable(false);
                        zone4.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
                        p = zone4.getLayoutParams();
                        p.width = (int) (secsleft / (30 * 60)) * px30;
                        if (p.width == 0)
                            p.width = GuideMinWidth;
                        p.height = dp30H;
                        zone4.setLayoutParams(p);
                    }
                    idx++;
                    ce = et.GetEPGByIndex(idx);
                    if (ce == null )
                        return v;
                    name = ce.GetShortName();
                    secsleft = ce.endT - ce.startT;
                    {
                        zone5.setText(name);
                        zone5.setVisibility(View.VISIBLE);
                        zone5.setTag(et.cid);
                        zone5.setClickable(false);
                        zone5.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
                        p = zone5.getLayoutParams();
                        p.width = (int) (secsleft / (30 * 60)) * px30;
                        if (p.width == 0)
                            p.width = GuideMinWidth;
                        p.height = dp30H;
                        zone5.setLayoutParams(p);
                    }
                    idx++;
                    ce = et.GetEPGByIndex(idx);
                    if (ce == null )
                        return v;
                    name = ce.GetShortName();
                    secsleft = ce.endT - ce.startT;
                    {
                        zone6.setText(name);
                        zone6.setVisibility(View.VISIBLE);
                        zone6.setTag(et.cid);
                        zone6.setClickable(false);
                        zone6.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
                        p = zone6.getLayoutParams();
                        p.width = (int) (secsleft / (30 * 60)) * px30;
                        if (p.width == 0)
                            p.width = GuideMinWidth;
                        p.height = dp30H;
                        zone6.setLayoutParams(p);
                    }
                    idx++;
                    ce = et.GetEPGByIndex(idx);
                    if (ce == null )
                        return v;
                    name = ce.GetShortName();
                    secsleft = ce.endT - ce.startT;
                    {
                        zone7.setText(name);
                        zone7.setVisibility(View.VISIBLE);
                        zone7.setTag(et.cid);
                        zone7.setClickable(false);
                        zone7.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
                        p = zone7.getLayoutParams();
                        p.width = (int) (secsleft / (30 * 60)) * px30;
                        if (p.width == 0)
                            p.width = GuideMinWidth;
                        p.height = dp30H;
                        zone7.setLayoutParams(p);
                    }
                    idx++;
                    ce = et.GetEPGByIndex(idx);
                    if (ce == null )
                        return v;
                    name = ce.GetShortName();
                    secsleft = ce.endT - ce.startT;
                    {
                        zone8.setText(name);
                        zone8.setVisibility(View.VISIBLE);
                        zone8.setTag(et.cid);
                        zone8.setClickable(false);
                        zone8.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
                        p = zone8.getLayoutParams();
                        p.width = (int) (secsleft / (30 * 60)) * px30;
                        if (p.width == 0)
                            p.width = GuideMinWidth;
                        p.height = dp30H;
                        zone8.setLayoutParams(p);
                    }
                } // idx
                return v;
            }
            catch( Exception e ) {
                System.out.println(e.toString());
                return null;
            }
        }
    }
    /**
     * Set when speech search starts; tells the next onResume to redraw only.
     */
    private boolean bActivityResult = false;
    @Override
    public void onResume() {
        super.onResume();
        PressDownStart = 0L;
        // Returning from speech search only applies the row chosen in onActivityResult; the
        // preview released in onPause or onStop is not started again on this path.
        if ( bActivityResult ) {
            UpdateView(selectedid, true);
            bActivityResult = false;
            return;
        }
        stopTimerChannelNumber();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        finishTimer = false;
        // Called directly so the first tick happens at once. The tick then schedules the rest
        // through mHandler, which onCreate has already created; a tick still pending from before
        // is dropped so only one chain runs.
        mHandler.removeCallbacks(mStatusChecker);
        mStatusChecker.run();
        // Restores the row of the last channel played; if that channel is not in this list,
        // selectedid keeps its old value.
        int lastselectedch = tvServices.saver.GetLastSelectedChannel();
        selectedChan = tvServices.GetChannel(lastselectedch);
        for ( int i=0; i < channelAdapter.getCount(); i++ ) {
            Integer item = (Integer) channelAdapter.getItem(i);
            // The Integer is unboxed, so channel ids are compared by value.
            if ( item == lastselectedch ) {
                selectedid = i;
                break;
            }
        }
        long cts = System.currentTimeMillis() / 1000;
        // Rounds down to a half hour: 5000 seconds loses 5000 % 1800 = 1400 and becomes 3600.
        long rounded = cts - ( cts % 1800 );
        // When the tick above has just refreshed, this rounded start replaces the unrounded one it
        // set.
        UpdateViewProgramGuideTime(rounded);
        UpdateView(selectedid, true);
        RunChannelPreview();
    }
    /**
     * Builds a new adapter in the order of tvServices.listChannels, keeping only favorites when
     * type is 1, and wires the click and selection listeners to the list.
     */
    private void UpdateChannelAdapter() {
        channelAdapter = new ChannelListAdapter(this, this);
        List<Channel> ll = tvServices.listChannels;
        for ( int i=0; i < ll.size(); i++ ) {
            Channel o = ll.get(i);
            if ( type == 1 && !o.isFavorite )
                continue;
            channelAdapter.add(o.cid);
        }
        ListView listView = findViewById(R.id.mainlist);
        listView.setOnItemClickListener(listClickListener);
        listView.setOnItemSelectedListener(listSelectedListener);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(channelAdapter);
    }
    private void StopPreview() {
        releasePlayer();
    }
    /**
     * With no list selection the list reports -1, which never equals a previewed row and so counts
     * as a change.
     */
    private boolean DidChannelSelectionChange(){
        ListView listView = findViewById(R.id.mainlist);
        int sel = listView.getSelectedItemPosition();
        return sel != PreviewRunning;
    }
    /**
     * Releases any running player so only one exists, then previews the list's selected row,
     * falling back to selectedid. A selectedid of 0 counts as no fallback, so with no list
     * selection and selectedid 0 nothing plays.
     */
    private void RunChannelPreview() {
        releasePlayer();
        ListView listView = findViewById(R.id.mainlist);
        int selected = listView.getSelectedItemPosition();
        if ( selected < 0 ){
            if ( selectedid > 0 )
                selected = selectedid;
            else
                return;
        }
        if ( selected >= channelAdapter.getCount() )
            return;
        int cid = (int) channelAdapter.getItem(selected);
        selectedChan = tvServices.GetChannel(cid);
        // With no channel or no live URL no player starts, yet the preview view is still shown and
        // the row is recorded.
        initializePlayer(selectedChan);
        View prev = findViewById(R.id.preview);
        prev.setVisibility(View.VISIBLE);
        prev.bringToFront();
        PreviewRunning = selected;
    }
    Channel selectedChan;
    /**
     * Scales the column width and row height once the font passes twice its default: a font of 23
     * gives ratio 0, raised to 1, keeping 180 by 60, while a font of 69 gives ratio 2, so 360 by
     * 120. It needs channelAdapter to exist, since it redraws the rows.
     */
    public void UpdateFonts() {
        double ratio =  (S30minuteFont - 23) / 23.0;
        if ( ratio < 1.0 )
            ratio = 1.0f;
        S30minuteWidth = (int)( 180 * ratio );
        S30minuteHeight = (int)( 60 * ratio );
        channelAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The intent must carry extras; getExtras returns null otherwise.
        type = getIntent().getExtras().getInt(LIST_CHAN_TYPE);
        setContentView(R.layout.activity_main_channel_list);

        channelSelect = "";
        lastReSignin = 0L;
        selectedid = 0;

        // tvServices must be set before UpdateChannelAdapter reads listChannels.
        tvServices = MainActivity.GetTvServices();
        UpdateChannelAdapter();

        mHandler = new Handler();
        Button left = findViewById(R.id.left);
        left.setText("<<");
        left.setOnClickListener(leftHandler);

        Button right = findViewById(R.id.right);
        right.setText(">>");
        right.setOnClickListener(rightHandler);

        Button button = findViewById(R.id.selectchannel);
        button.setVisibility(View.INVISIBLE);
        button.setText("");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The preview takes two fifths of the screen width, at least 200 px; on a 1920 by 1080
        // screen that is 768 by 432, and in 1080 by 1920 portrait the height 768 exceeds the width
        // 432 and becomes 324.
        int twoFifthNarrow = 2 * metrics.widthPixels / 5;
        if ( twoFifthNarrow < 200 )
            twoFifthNarrow=200;
        int twoFifthReal = 2 * metrics.heightPixels / 5;
        //  A preview taller than it is wide falls back to a 4:3 shape
        if ( twoFifthReal > twoFifthNarrow )
            twoFifthReal = ( twoFifthNarrow * 3 / 4);

        FrameLayout previewlayout = findViewById(R.id.preview);
        RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams) previewlayout.getLayoutParams();
        relativeLayout.height = twoFifthReal;
        relativeLayout.width = twoFifthNarrow;
        previewlayout.setLayoutParams(relativeLayout);
        previewlayout.bringToFront();
        ImageView imgselected = findViewById(R.id.imgselected);
        ViewGroup.LayoutParams ccp = imgselected.getLayoutParams();
        // The selected logo is one fifth of the width and half the preview height; the description
        // beside it takes three fifths at the same height.
        ccp.width = 1 * metrics.widthPixels / 5;
        ccp.height = (twoFifthReal / 2);
        imgselected.setLayoutParams(ccp);

        TextView txtdesc = findViewById(R.id.txtDescSelected);
        ViewGroup.LayoutParams desccp = txtdesc.getLayoutParams();
        desccp.width = 3 * metrics.widthPixels / 5;
        desccp.height = ccp.height;
        txtdesc.setLayoutParams(desccp);

        // The same view as previewlayout above, used here as the player surface with no on-screen
        // controls.
        playerView = findViewById(R.id.preview);
        playerView.setUseController(false);

        // The saved font is restored before UpdateFonts derives the cell sizes from it.
        S30minuteFont = tvServices.saver.GetDisplayFont();
        UpdateFonts();
    }

    /**
     * Scrolls the list to the position, 100 px from the top, only when forced or when the position
     * is valid and different, then always redraws the rows and fills the detail panel for
     * selectedid. The panel shows the program at the guide start, which after the arrows need not
     * be the one on air now.
     */
    public void UpdateView(int position, boolean forceit ) {
        if ( forceit || ( position >= 0 && selectedid != position ) ) {
            selectedid = position;
            ListView listView = findViewById(R.id.mainlist);
            listView.setSelection(position);
            listView.setSelectionFromTop(position, 100);
            channelAdapter.notifyDataSetChanged();
        }

        TextView txtchan = findViewById(R.id.txtChannelSelected);
        TextView txtrun = findViewById(R.id.txtChannelRunning);
        TextView txtdesc = findViewById(R.id.txtDescSelected);
        ImageView selectedlogo = findViewById(R.id.imgselected);

        channelAdapter.notifyDataSetChanged();
        // Guards an empty list or a selectedid past the end.
        if ( channelAdapter.getCount() <= selectedid )
            return;
        int cid = (int) channelAdapter.getItem(selectedid);
        Channel chan = tvServices.GetChannel(cid);
        if ( chan == null )
            return;

        //  Selected Channel Display
        String selectedChannel = chan.cnum + " - " + chan.name;
        txtchan.setText(selectedChannel);
        txtchan.setVisibility(View.VISIBLE);
        String logourl = chan.logo;
        if ( logourl != null ) {
            File file = new File(getApplicationContext().getFilesDir(),logourl);
            if (file.exists() ) {
                Uri uri = Uri.fromFile(file);
                selectedlogo.setImageURI(uri);
                selectedlogo.setVisibility(View.VISIBLE);
            }
            else
                selectedlogo.setVisibility(View.INVISIBLE);
        } else
            selectedlogo.setVisibility(View.INVISIBLE);

        ChannelEPG epg = chan.GetEPGByShowTime(programGuideStartTime);
        if ( epg == null ) {
            txtrun.setVisibility(View.INVISIBLE);
            txtdesc.setVisibility(View.INVISIBLE);
            return;
        }

        String s = epg.GetFullEPGString();
        txtrun.setText(s);
        txtrun.setVisibility(View.VISIBLE);
        String desc = epg.GetEPGDescFull();
        // An empty description collapses its view with GONE, while a missing guide entry keeps the
        // space with INVISIBLE.
        if ( desc.length() > 0) {
            txtdesc.setText(desc);
            txtdesc.setVisibility(View.VISIBLE);
        }
        else
            txtdesc.setVisibility(View.GONE);
    }

    /**
     * Any position outside the list becomes row 0. A press on the row already selected plays its
     * channel, and any other row just becomes selected; a null item resets to row 0.
     */
    private void onRowNumber(int position) {
        stopTimerChannelNumber();
        if ( position >= channelAdapter.getCount())
            position = 0;
        if ( position < 0 )
            position = 0;
        // After the clamping above, this returns only for an empty list.
        if ( channelAdapter.getCount() <= position )
            return;
        Object item = channelAdapter.getItem(position);
        if ( item != null ) {
            if (item instanceof Header) {
                if (selectedid == position)
                    return;
                UpdateView(position, true);
            } else {
                Integer id = (Integer) item;
                if (selectedid == position) {
                    onChannelSelected(id);
                } else
                    UpdateView(position, true);
            }
        }
        else {
            selectedid = 0;
            UpdateView(0,true);
        }
    }

    long lastReSignin;

    /**
     * Needs a channel with a live URL; otherwise nothing happens. It stops the ticker and the
     * preview, saves the channel as last selected, which onResume and the Delete key read, and
     * opens PlayerActivity with the stream URL, the id and the program running now.
     */
    private void PlayList(int cid) {
        Channel et = tvServices.GetChannel(cid);
        if ( et == null || et.liveUrl == null )
            return;
        long ts = System.currentTimeMillis()/1000;

        String title = et.GetProgramRunning(ts);
        String streamlink = et.liveUrl;
        // The ticker stops at its next check, while the player activity is in front.
        finishTimer = true;
        stopTimerChannelNumber();
        StopPreview();
        tvServices.saver.SaveLastSelectedChannel(cid);
        Intent intent = new Intent(getApplicationContext(), PlayerActivity.class)
                .setData(Uri.parse(streamlink))
                .putExtra("IsLive", 1)
                .putExtra("ChanID", cid)
                .putExtra("ConDisplay", title);
        startActivity(intent);
    }

    private void onChannelSelected(int cid) {
        stopTimerChannelNumber();
        PlayList(cid );
    }

    View.OnClickListener logoClickHandler = new View.OnClickListener() {
        public void onClick(View v) {
            stopTimerChannelNumber();
            // Button is tested before TextView because a Button is also a TextView.
            if ( v instanceof Button ) {
                Button b = ( Button ) v;
                String cid = (String) b.getTag();
            }
            else
            if ( v instanceof TextView ) {
                TextView tvv = ( TextView ) v;
                String cid = (String) tvv.getTag();
            }
            else
            if ( v instanceof ImageView ) {     //  Logo
                ImageView imgv = ( ImageView ) v;
                // getView tags each logo with its Integer cid.
                int cid = (int) imgv.getTag();
                PlayList(cid);
            }
        }
    };

    /**
     * Moves the guide to the selected channel's previous program time; unlike the left arrow key,
     * there is no 30-minute step when the channel returns the same start.
     */
    View.OnClickListener leftHandler = new View.OnClickListener() {
        public void onClick(View v) {
            if ( channelAdapter.getCount() <= selectedid )
                return;
            int id = (int) channelAdapter.getItem(selectedid);
            Channel chan = tvServices.GetChannel(id);
            long prevT = chan.GetPrevProgramGuide(programGuideStartTime);
                UpdateViewProgramGuideTime(prevT);
        }
    };

    /**
     * Forward counterpart of leftHandler, again with no 30-minute fallback.
     */
    View.OnClickListener rightHandler = new View.OnClickListener() {
        public void onClick(View v) {
            if ( channelAdapter.getCount() <= selectedid )
                return;
            int id = (int) channelAdapter.getItem(selectedid);
            Channel chan = tvServices.GetChannel(id);
            long nextT = chan.GetNextProgramGuide(programGuideStartTime);
                UpdateViewProgramGuideTime(nextT);
        }
    };

    /**
     * Applies a menu choice to the selected row's channel. Font steps are 5 and are saved for the
     * next onCreate; reducing stops at 10, and increasing has no limit. Returning false leaves the
     * event unconsumed.
     */
    PopupMenu.OnMenuItemClickListener MenuOnItemClickListener =
            new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if ( channelAdapter.getCount() <= selectedid )
                        return false;
                    int cid = (int) channelAdapter.getItem(selectedid);
                    int itemId = item.getItemId();
                    if ( itemId == R.id.AddtoFavorites ) {
                        tvServices.AddFavoriteChannel(cid);
                        // Favorite changes only redraw rows. Which channels the list holds is
                        // fixed when UpdateChannelAdapter builds it.
                        channelAdapter.notifyDataSetChanged();
                    } else if ( itemId == R.id.RemovefromFavorites ) {
                        tvServices.RemoveFavoriteChannel(cid);
                        channelAdapter.notifyDataSetChanged();
                    } else if ( itemId == R.id.IncFont ) {
                        int sft = tvServices.saver.GetDisplayFont();
                        sft += 5;
                        // The new font takes effect in rows at once, but width and height grow
                        // only past 46; 23 plus 5 gives ratio 5/23, raised to 1.
                        S30minuteFont = sft;
                        tvServices.saver.SaveDisplayFont(sft);
                        UpdateFonts();
                    } else if ( itemId == R.id.RedFont ) {
                        int sft = tvServices.saver.GetDisplayFont();
                        sft -= 5;
                        if ( sft < 10 )
                            sft = 10;
                        S30minuteFont = sft;
                        tvServices.saver.SaveDisplayFont(sft);
                        UpdateFonts();
                    }
                    return false;
                }
            };

    /**
     * The menu is anchored to the list, centered, and always acts on selectedid.
     */
    public void ShowListMenu(int pos) {
        ListView listView = findViewById(R.id.mainlist);
        PopupMenu menu = new PopupMenu(this, listView, Gravity.CENTER);
        menu.getMenuInflater().inflate(R.menu.channels_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(MenuOnItemClickListener);
        menu.show();
    }

    /**
     * RunChannelPreview releases and nulls the player first, so from there a new player is always
     * built and bound to the view.
     */
    private void initializePlayer(Channel chan) {
        if ( chan != null && chan.liveUrl != null) {
            if (player == null) {
                player = new SimpleExoPlayer.Builder(this).build();
                playerView.setPlayer(player);
                playerView.hideController();
            }
            else
                player.release();

            MediaSource mediaSource = buildMediaSource(chan);
            // Play-when-ready is set before preparing, so the stream starts as soon as enough is
            // buffered.
            player.setPlayWhenReady(true);
            player.prepare(mediaSource, false, false);
        }
    }

    /**
     * The channel's live_sec_key goes to the factory before the HLS source is created, since that
     * source builds its data sources from this factory.
     */
    private MediaSource buildMediaSource(Channel chan) {
        CustomFactory dataSourceFactory = new CustomFactory(this, "exoplayer-codelab");
        dataSourceFactory.key = chan.live_sec_key;
        Uri uri = Uri.parse(chan.liveUrl);
        return new HlsMediaSource.Factory( dataSourceFactory) .createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * Safe to call repeatedly; a null player means none is running.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Sticky immersive flags keep the status and navigation bars hidden, and they hide again
        // after a swipe shows them.
        playerView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Up to API 23 a paused activity is not visible, so the player is released here.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // From API 24 a paused activity can stay visible in multi-window, so the player is kept
        // until onStop.
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a tick still waiting in the handler so it does not run against a destroyed screen.
        mHandler.removeCallbacks(mStatusChecker);
    }
}
