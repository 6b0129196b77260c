/*
 * Shows a full-screen grid of on-demand channels and show categories, and opens ListRecordings for
 * the cell the user clicks. UpdateView rebuilds the adapter and the parallel lists shownChannels
 * and shownCategories from TVServices, filtered by the Sentence search words. The click handler
 * maps a grid position back through those lists, channels first. The search key starts voice
 * input, whose words fill the Sentence and rebuild the grid; back clears an active search and
 * rebuilds again. selectedid is shared by the listeners and the adapter, which paints that cell
 * differently.
 */
package com.syvitra.tv;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class RecordingsMain extends AppCompatActivity {
    TVServices tvServices;
    /**
     * Set true by UpdateView when at least one channel (showOnDemand) or category (showShows)
     * passes the filter; onItemClick uses them to decide how a position maps onto the two lists.
     */
    boolean showOnDemand = false;
    boolean showShows = false;
    /**
     * Cell text size in dp, replaced in onCreate by the saved display font; UpdateFonts derives
     * the cell width and height from it.
     */
    public int S30minuteFont=23;
    public int S30minuteWidth=600;
    public int S30minuteHeight=400;
    /**
     * Grid position drawn highlighted by the adapter; written by both the click and the selection
     * listener.
     */
    int selectedid;
    RecordingListAdapter gridAdapter;
    Sentence sentence;
    // What the grid shows, in its order: the matching channels, then the matching categories.
    List<Integer> shownChannels;
    List<String> shownCategories;

    /**
     * Lets onActivityResult tell the speech result apart from other results.
     */
    private static final int SPEECH_REQUEST_CODE = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // Must be called before the layout is set
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A new Sentence has zero words, so searchIsOn is false and the first UpdateView shows
        // every channel and category.
        sentence=new Sentence();
        tvServices= MainActivity.GetTvServices();
        getSupportActionBar().setTitle("Categories of Shows Available");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings_main);
        GridView gridView = findViewById(R.id.gridview);
        gridView.setOnItemClickListener(listClickListener);
        gridView.setOnItemSelectedListener(listSelectedListener);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        selectedid=0;
        // UpdateView creates gridAdapter, and UpdateFonts calls notifyDataSetChanged on it, so
        // this order must stay.
        UpdateView();
        S30minuteFont=tvServices.saver.GetDisplayFont();
        UpdateFonts();
    }
    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = null;
            selectedid=position;

            // Channels fill the first positions and categories follow, so a later position is
            // offset by the channel count: with 3 channels and 2 categories, position 4 opens
            // shownCategories.get(1).
            if (showOnDemand) {
                List<Integer> listONchannels = shownChannels;
                if(listONchannels.size()>position){
                    int channel = listONchannels.get(position);
                    intent = new Intent(getApplicationContext(), ListRecordings.class)
                                   .putExtra(ListRecordings.CONTENT_CHANNEL, channel ).putExtra(ListRecordings.CONTENT_TYPE, 2);
                    startActivity(intent);
                }
                else {
                    String category = shownCategories.get(position-listONchannels.size());
                    intent = new Intent(getApplicationContext(), ListRecordings.class)
                            .putExtra(ListRecordings.CONTENT_TYPE, 3).putExtra(ListRecordings.CONTENT_CATEGORY, category);
                    startActivity(intent);

                }
            }
            else if (showShows) {
                String category=shownCategories.get(position);
                intent = new Intent(getApplicationContext(), ListRecordings.class).putExtra(ListRecordings.CONTENT_TYPE, 3)
                        .putExtra(ListRecordings.CONTENT_CATEGORY,category);
                startActivity(intent);
            }

        }
    };


    /**
     * Scales cells by (font - 15) / 15, never below 0.5: font 30 gives 1.0 and a 600 by 400 cell,
     * while font 22 or less floors at 0.5 and gives 300 by 200.
     */
    public void UpdateFonts(){
        double pertmp=S30minuteFont-15;
        pertmp=pertmp/15.0;
        double per=pertmp;
        if(pertmp<.5)
            per=.5;

        S30minuteWidth=(int)(600.0*per);
        S30minuteHeight=(int)(400.0*per);
        gridAdapter.notifyDataSetChanged();
    }
    /**
     * Holds the label strings UpdateView adds; resource id 0 is passed because getView builds each
     * TextView itself instead of inflating a layout.
     */
    public class RecordingListAdapter extends ArrayAdapter<Object>
    {
        private Context mContext;

        public RecordingListAdapter(Context context)
        {
            super(context, 0);
            mContext = context;
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try{

                String item = (String) getItem(position);
                TextView v = null;

                // Text size, cell size and padding are applied only when a new TextView is made; a
                // recycled convertView keeps them, while background, colour and text are set on
                // every call.
                if (convertView == null) {

                    v = new TextView(mContext);
                    Resources r = getResources();
                    // The font value is taken as dp and converted to pixels for the screen
                    // density, so 23 at density 2.0 becomes 46 px.
                    int px = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, S30minuteFont, r.getDisplayMetrics());
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX,px);
                    v.setLayoutParams(new AbsListView.LayoutParams(S30minuteWidth, S30minuteHeight));
                    v.setPadding(8, 8, 8, 8);
                    v.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                else
                {
                    v=(TextView) convertView;
                }

                if (position == selectedid) {
                    v.setBackgroundResource(R.drawable.tvguideempty);
                    v.setTextColor(0xFF000000);
                }
                else
                {
                    v.setBackgroundResource(R.drawable.tvguidebutton);
                    v.setTextColor(0xFFFFFFFF);
                }
                v.setText(item);
                return v;

            }
            catch (Exception e){
                System.out.println(e.toString());
            }
            return null;
        }
    }
    /**
     * Makes a new adapter and new shownChannels and shownCategories lists on every call, fills
     * them in matching order, then sets the adapter on the grid, replacing the previous one.
     */
    private void UpdateView(){

        gridAdapter = new RecordingListAdapter(RecordingsMain.this);
        shownChannels = new ArrayList<>();
        shownCategories = new ArrayList<>();
        List<Integer> listONchannels = tvServices.GetListOnDemandChannels();
        List<String> listcategories = tvServices.GetListCategories();
        if(listONchannels!=null){
            for(int k=0;k<listONchannels.size();k++){
                int pid=listONchannels.get(k);
                Channel channel = tvServices.GetChannel(pid);
                // A channel is kept when no search is active, when any word of its name matches a
                // search word, or when the spoken number equals its channel number.
                if(sentence.searchIsOn()==false ||sentence.Search(channel.name) ||sentence.IsChannelNumber()==channel.cnum) {
                    showOnDemand = true;
                    shownChannels.add(pid);
                    // The label is the channel number string, a space, then the name;
                    // shownChannels holds the id at the same index.
                    gridAdapter.add(channel.cnum_string + " " + channel.name);
                }
            }
        }
        if(listcategories!=null){
            for(int k=0;k<listcategories.size();k++) {
                String cat = listcategories.get(k);
                if(sentence.searchIsOn()==false ||sentence.Search(cat)) {
                    showShows = true;
                    shownCategories.add(cat);
                    gridAdapter.add(cat);
                }
            }
        }
        GridView gridview = findViewById(R.id.gridview);
        gridview.setAdapter(gridAdapter);


    }

    /**
     * Called as D-pad focus moves; the scroll and repaint are posted so they run after the current
     * selection event finishes.
     */
    AdapterView.OnItemSelectedListener listSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            selectedid=position;
            GridView gridList = findViewById(R.id.gridview);
            // 100 is the pixel offset from the grid's top where the selected cell is placed.
            UpdateSelected us = new UpdateSelected(gridList, selectedid, 100);
            gridList.post(us);
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

    };

     class UpdateSelected implements Runnable {
            GridView gridList=null;
            int position=0;
            int distance=0;

            UpdateSelected(GridView gridList, int position, int distance) {
                this.gridList = gridList;
                this.position = position;
                this.distance = distance;

            }

            public void run() {
                try {

                    // distance is how far from the top the selected item is placed.
                    gridList.setSelection(position);
                    gridList.setSelectionFromTop(position, distance);
                    // Redraws the cells so the highlight follows the new selectedid.
                    gridAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                }
            }
        }


    /**
     * Starts the platform speech recognizer in free-form mode; the text returns through
     * onActivityResult under SPEECH_REQUEST_CODE.
     */
    private void displaySpeechRecognizer() {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);

            // Only the first candidate is used; splitting on whitespace runs turns "channel  42"
            // into "channel" and "42", which Sentence hashes before UpdateView refilters the grid.
            String spokenText = results.get(0);
            String []arrayWords=spokenText.split("\\s+");
            sentence.Init(arrayWords);
            UpdateView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Digit, menu and home keys get only the default handling, search opens voice input, and back
     * first cancels an active search.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:

                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_ENTER:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_SEARCH:
                displaySpeechRecognizer();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_HOME:
                break;
            case KeyEvent.KEYCODE_BACK:
                // With a search active, back clears it, shows the full grid and consumes the key;
                // otherwise it falls into default and reaches super, which handles back as usual.
                if(sentence.searchIsOn()) {
                    sentence.Clear();
                    UpdateView();
                    return true;
                }
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
}
