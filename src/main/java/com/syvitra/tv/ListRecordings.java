/*
 * Shows one scrollable list, and its contents depend on the integer CONTENT_TYPE extra. Mode 0
 * lists PVR recording rules after a leading configure entry, 1 lists the stored recordings of one
 * rule, 2 lists a channel's guide entries that have already ended, 3 lists the on-demand items of
 * a category with part-numbered names folded into group headers, and 4 lists the items of one such
 * group. UpdateView builds a fresh adapter of mixed item types from the shared TVServices each
 * time it runs, filtering through the Sentence search while one is active. onCreate, speech
 * results and the back key all call that rebuild. A click opens PlayerActivity, ConfigurePVR or a
 * new ListRecordings in a narrower mode, and the adapter's getView draws each item by its runtime
 * class.
 */
package com.syvitra.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListRecordings extends AppCompatActivity 
{
    /**
     * CONTENT_TYPE selects the mode, 0 to 4, that onCreate, UpdateView, onKeyUp, the click
     * listener and getView all branch on.
     */
    public static final String CONTENT_TYPE = "content_type";
    public static final String REC_ID = "rec_id";

    public static final String CONTENT_CHANNEL = "channel";
    public static final String CONTENT_CATEGORY = "category";
    public static final String ONDEMAND_SHOWNAME = "ondemand_show";
    /**
     * Mode read from CONTENT_TYPE; a Bundle without that key reads as 0 through getInt, which
     * gives the recording-rule list.
     */
    private int type = 0;

    /**
     * Rule id for mode 1, looked up through findRecording2.
     */
    private int rec_id;
    /**
     * Name prefix for mode 4; only items whose trimmed name starts with it are listed.
     */
    private String ondemandshowname;
    private String category;

    /**
     * Channel for mode 2; it stays 0 when the extra is missing or not positive.
     */
    private int channelid;

    private RecordingListAdapter recordingAdapter;
    private TVServices tvServices;

    /**
     * Font size in dp that getView reads on every bind, so changing it and notifying the adapter
     * resizes all rows.
     */
    public int S30minuteFont;
    public int S30minuteWidth;
    public int S30minuteHeight;
    /**
     * Request code given to startActivityForResult so that onActivityResult can tell the speech
     * result apart from other results.
     */
    private static final int SPEECH_REQUEST_CODE = 0;
    /**
     * Holds the current voice search; while searchIsOn is true, UpdateView keeps only the items
     * whose name passes Search.
     */
    Sentence sentence;

    /**
     * Starts the system speech recognizer in free-form mode; the spoken text comes back through
     * onActivityResult.
     */
    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK)
        {
            // EXTRA_RESULTS is ordered by recognizer confidence, so index 0 is the best guess;
            // splitting on runs of whitespace turns 'late  night news' into three words.
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);
            String[] words = spokenText.split("\\s+");
            // Init replaces the search terms, then UpdateView rebuilds the list with the new
            // filter.
            sentence.Init(words);
            UpdateView();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_recordings);

        sentence = new Sentence();

        tvServices = MainActivity.GetTvServices();
        Intent intent = getIntent();
        // The intent must carry extras; getExtras returns null otherwise and this line would
        // throw.
        type = intent.getExtras().getInt(CONTENT_TYPE);

        // Mode 0 needs no further extra; modes 1 to 4 each read the extras that their UpdateView
        // branch uses.
        if (type == 0)
        {
        } else if (type == 1)
        {
            rec_id = intent.getExtras().getInt(REC_ID);
        } else if (type == 2)
        {
            int chan = intent.getExtras().getInt(CONTENT_CHANNEL);
            // A channel of 0 or below leaves channelid at 0, which UpdateView passes to GetChannel
            // unchanged; a null channel there leaves the list empty.
            if (chan > 0)
            {
                this.channelid = chan;
            }
        } else if (type == 3)
        {
            category = intent.getExtras().getString(CONTENT_CATEGORY);
        } else if (type == 4)
        {
            category = intent.getExtras().getString(CONTENT_CATEGORY);
            ondemandshowname = intent.getExtras().getString(ONDEMAND_SHOWNAME);
        }

        // UpdateView must run before UpdateFonts, because it creates recordingAdapter, which
        // UpdateFonts notifies.
        UpdateView();

        // The listeners are attached once; later UpdateView calls only swap the adapter on this
        // same ListView, so the listeners stay in place across every rebuild.
        ListView listView = findViewById(R.id.mainlist);
        listView.setOnItemClickListener(listClickListener);
        listView.setOnItemSelectedListener(listSelectedListener);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Rows read this field when they are bound, not when they are added, so setting it after
        // the first UpdateView still applies to the first layout.
        this.S30minuteFont = tvServices.saver.GetDisplayFont();

        UpdateFonts();
    }

    /**
     * Scales the 180x60 row size by (font - 23) / 23, never below 0.5. Font 46 gives 1.0 and
     * 180x60; font 35 gives about 0.52 and 93x31; font 30 gives about 0.30, clamped to 0.5 and
     * 90x30. No view reads the two sizes; getView reads only S30minuteFont, as dp.
     */
    public void UpdateFonts()
    {
        int w = 180;
        int h = 60;
        double scale = (this.S30minuteFont - 23);
        scale = scale / 23.0;
        if (scale < 0.5)
        {
            //down size limit
            scale = 0.5;
        }
        this.S30minuteWidth = (int)(scale * w);
        this.S30minuteHeight = (int)(scale * h);
        // Needs the adapter that UpdateView creates; notifying makes getView rebind every visible
        // row with the current S30minuteFont.
        this.recordingAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Remote-control keys are handled on release.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_SEARCH:
                displaySpeechRecognizer();
                break;
            // While a search is active, back clears it and rebuilds the full list, returning true
            // so the activity stays open; otherwise back falls through to super, which closes it.
            case KeyEvent.KEYCODE_BACK:

                if(sentence.searchIsOn())
                {
                    //turn off search
                    sentence.Clear();
                    UpdateView();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // In mode 0, position 0 is the configure entry, so center or left on it closes the
                // activity, and any higher position is a rule whose deletion is asked for.
                // INVALID_POSITION (-1), when nothing is selected, does nothing. In every other
                // mode these keys close the activity.
                if (this.type == 0)
                {
                    int position = ((ListView) findViewById(R.id.mainlist)).getSelectedItemPosition();

                    if(position ==0)
                    {
                        finish();
                    }else if (position > 0)
                    {
                        AskDeleteItem(position);
                    }
                }else
                {
                    finish();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                finish();
                break;
            // Up and down are consumed on release without calling super; the ListView itself moves
            // the selection on key down.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return true;

        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Only PVRec items can be deleted, so a String item such as the configure entry is ignored.
     */
    public void AskDeleteItem(int position)
    {

        Object object = this.recordingAdapter.getItem(position);

        if (object instanceof PVRec)
        {
            PVRec item = (PVRec) object;

            // Action 0 is the delete action that createAlert checks, and the rule's recordId is
            // what gets deleted.
            createAlert(item.show + "\nDelete Recording ?", 0, item.recordId, this.tvServices);

        }
    }

    /**
     * Shows a yes/no dialog that back cannot dismiss, so only Yes or No closes it. Only Yes with
     * action 0 calls DeleteRecording; any other action just dismisses.
     */
    public void createAlert(String notice, final int action, final int recId, final TVServices services)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(notice)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (action == 0)
                        {
                            services.DeleteRecording(ListRecordings.this, recId);
                            Toast.makeText(ListRecordings.this, "Delete Recording ... ", Toast.LENGTH_LONG).show();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each call builds a new adapter, so items from an earlier search never linger, and every
     * branch ends by installing that adapter on the list. The items are mixed: String, PVRec,
     * ChannelEPG and OnDemandItem, which getView and the click listener tell apart with
     * instanceof.
     */
    private void UpdateView()
    {
        this.recordingAdapter = new RecordingListAdapter(this, this);

        if (this.type == 2)
        {
            //channel epg
            Channel ch = tvServices.GetChannel(this.channelid);
            if(ch != null)
            {
                // Guide times are epoch seconds, so the current time is converted to seconds for
                // the endT comparison.
                long curT = System.currentTimeMillis() / 1000;

                // Any exception during the walk stops it, but the entries already added stay,
                // because the adapter is still installed at the end.
                try
                {
                    JSONArray epgarray = ch.epgArray;
                    // Walks from the last entry down to the first and keeps only entries whose
                    // end time has passed; an entry that fails to parse is skipped.
                    for (int i = epgarray.length() -1; i >= 0; i--)
                    {
                        ChannelEPG epg = ch.GetEPGByIndex(i);

                        // Only finished programmes are listed; with curT 1000, an entry ending at
                        // 999 is kept and one ending at 1000 is not.
                        if (epg != null && epg.endT < curT)
                        {
                            if(this.sentence.searchIsOn())
                            {
                                if(this.sentence.Search(epg.name))
                                    this.recordingAdapter.add(epg);
                            }else
                            {
                                this.recordingAdapter.add(epg);
                            }
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        }else if (this.type == 0)
        {
            // This entry is always first, so rules take positions 1 and up; onKeyUp and the click
            // listener rely on position 0 being this String.
            this.recordingAdapter.add("Configure Recording ... ");

            List<PVRecordings> recordings = tvServices.GetPVRRecordings();
            // With no recordings, the adapter holding only the configure entry is installed before
            // the early return.
            if(recordings == null)
            {
                //no pvr recordings
                ((ListView) findViewById(R.id.mainlist)).setAdapter(recordingAdapter);
                return;
            }
            PVRec pvrec;

            for (int i=0; i < recordings.size(); i++)
            {
                PVRecordings r = recordings.get(i);

                pvrec = new PVRec();
                pvrec.recordId = r.recordId;
                // Rows are numbered by their unfiltered index, so a search can leave gaps: with
                // three rules where only the third matches, its row reads '3. Channel ...'. The
                // text uses the cid, while channum below may be replaced by the channel's cnum.
                pvrec.show = Integer.toString(i + 1) + ". Channel " + r.cid + " " + r.show;
                pvrec.IsAvailable = r.isAvailable;
                pvrec.IsSeries = r.IsSeries;
                pvrec.interval  = r.repeatInterval;
                pvrec.recordingsBeforeRoll = r.maxBeforeRoll;
                
                pvrec.startT = r.startepoch;
                pvrec.endT = r.endepoch;
                pvrec.channum = r.cid;

                pvrec.desc = "";
                // The search matches on the show name only, and rules that fail it are skipped
                // before any formatting.
                if (this.sentence.searchIsOn())
                {
                    if(!this.sentence.Search(r.show))
                    {
                        continue;
                    }
                }

                // The start shows date and 12-hour time without AM/PM, and the end shows time with
                // AM/PM. Casting to long before multiplying keeps epoch seconds times 1000 from
                // overflowing int, e.g. 1700000000 * 1000.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd hh:mm", Locale.US);
                SimpleDateFormat stf = new SimpleDateFormat("hh:mmaaa", Locale.US);
                Date resultdate = new Date((long)r.startepoch * 1000);
                Date resultdate2 = new Date((long)r.endepoch * 1000);
                String epg = sdf.format(resultdate);
                String epg2 = stf.format(resultdate2);

                if (pvrec.IsSeries)
                {

                    pvrec.desc += "From:" + epg + " - " + "To:" + epg2 + '\n';
                    
                    pvrec.desc += " Series Recording - ";

                    // An interval of 0 is labelled weekly and every other value daily.
                    if(pvrec.interval ==0)
                    {
                        pvrec.desc += " Weekly - ";
                    }else
                    {
                        pvrec.desc += " Daily - ";

                    }
                    pvrec.desc += "Max rec to roll " + pvrec.recordingsBeforeRoll;

                }else{
                    pvrec.desc = "From: " + epg + " - " + "To: " + epg2;
                }

                // When the channel is known, channum changes from the cid to the channel's cnum.
                Channel ch = tvServices.GetChannel(r.cid);

                if(ch != null)
                {
                    pvrec.channum = ch.cnum;
                }
                this.recordingAdapter.add(pvrec);


            }
        }else if (this.type == 1)
        {
            PVRec pvrec;
            int num=1;

            // Mode 1 expands one rule into its stored recordings; nothing is listed if the rule is
            // missing or has none.
            PVRecordings r = tvServices.findRecording2(this.rec_id);
            if (r != null && r.listRecordings != null && r.listRecordings.size() > 0)
            {
                for(int i=0; i < r.listRecordings.size(); i++)
                {
                    PVRecordings.PVRRecording recnode =  r.listRecordings.get(i);
                    pvrec = new PVRec();

                    // The start time is the text of recid after the first dot, so '7.1700000000'
                    // gives 1700000000. With no dot, indexOf is -1 and the whole string is parsed;
                    // the text must fit an int or parseInt throws.
                    int len = recnode.recid.indexOf(".");
                    String sepochStart = recnode.recid.substring(len+1);
                    pvrec.startT = Integer.parseInt(sepochStart);

                    pvrec.recordId = r.recordId;
                    // Rows get a running number only when the rule has more than one recording;
                    // num advances before the search check, so recordings that are filtered out
                    // still use up a number.
                    if(r.listRecordings.size() > 1)
                    {
                        pvrec.show = Integer.toString(num) + " " + r.show;
                        num++;
                    }else
                        pvrec.show = r.show;

                    // Every stored recording is marked available, so a click on it in mode 1
                    // starts playback.
                    pvrec.IsAvailable = true;
                    pvrec.IsSeries = r.IsSeries;
                    pvrec.interval  = r.repeatInterval;
                    pvrec.recordingsBeforeRoll = r.maxBeforeRoll;


                    pvrec.link = tvServices.GetServerLink(r.cid);
                    // The node's link and key are the values PlayerActivity receives when this row
                    // is clicked.
                    pvrec.link = recnode.link;
                    pvrec.key = recnode.key;

                    pvrec.desc = "";
                    pvrec.channum = r.cid;

                    if (this.sentence.searchIsOn())
                    {
                        if(!this.sentence.Search(r.show))
                        {
                            continue;
                        }
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd hh:mmaaa", Locale.US);
                    Date resultdate = new Date((long)pvrec.startT * 1000);
                    String epg = sdf.format(resultdate);
                    // Series rows show channel and start on one line, then the weekly or daily
                    // label and the roll limit; single recordings show channel and start on two
                    // lines.
                    if (pvrec.IsSeries)
                    {
                        pvrec.desc = pvrec.desc + "Channel " + pvrec.channum + " - " + epg + '\n';
                        pvrec.desc += " Series Recording - ";
                        if(pvrec.interval ==0)
                        {
                            pvrec.desc += " Weekly - ";
                        }else
                        {
                            pvrec.desc += " Daily - ";
                        }
                        pvrec.desc += "Max rec to roll " + pvrec.recordingsBeforeRoll;
                    }else{
                        SimpleDateFormat stf = new SimpleDateFormat("hh:mmaaa", Locale.US);
                        pvrec.desc = "Channel " + pvrec.channum + "\n " + epg;
                    }

                    this.recordingAdapter.add(pvrec);
                }
            }

        }
        else if(this.type == 3)
        {
            // Mode 3 folds consecutive items that share a name prefix into one String header; an
            // item with no such neighbour is listed itself.
            List<OnDemand.OnDemandItem> shows = tvServices.GetShows(category);

            if(shows!=null && shows.size() >0)
            {
                for (int i=0; i < shows.size(); i++)
                {
                    OnDemand.OnDemandItem item = shows.get(i);
                    String name = item.name;
                    // The search is tested only on the first item of a run; later items absorbed
                    // into its group are not tested.
                    if (this.sentence.searchIsOn() && !this.sentence.Search(name))
                        continue;

                    boolean IsGrouping = false;
                    // A trailing P1, P2 or P3 is cut off to get the group prefix, so 'Show P1'
                    // becomes 'Show'.
                    if(name.endsWith("P1") || name.endsWith("P2") || name.endsWith("P3") )
                    {
                        name = name.substring(0, name.length()-2);
                        name = name.trim();
                    }

                    // Consumes every following item whose trimmed name starts with the prefix and
                    // adds the header once. For 'Show P1', 'Show P2', 'Show P3' the loop advances
                    // i twice and adds the single header 'Show'. Any name that extends the prefix
                    // joins too, so 'News' followed by 'Newsroom' also gives one header 'News'.
                    while(true)
                    {
                        if(shows.size() > (i+1))
                        {
                            OnDemand.OnDemandItem nextitem = shows.get(i+1);
                            String nextname = nextitem.name.trim();
                            if(nextname.startsWith(name))
                            {
                                i++;
                                if(!IsGrouping)
                                {
                                    IsGrouping = true;
                                    this.recordingAdapter.add(name);
                                }
                                continue;
                            }
                        }
                        break;
                    }

                    // Only a lone item is added as itself; grouped items are reached through their
                    // header, which opens mode 4.
                    if(!IsGrouping)
                    {
                        this.recordingAdapter.add(item);
                    }
                }
            }
        }
        else if(this.type == 4)
        {
            // Mode 4 lists every item of the category whose trimmed name begins with the header
            // chosen in mode 3, still subject to the search.
            List<OnDemand.OnDemandItem> shows = tvServices.GetShows(category);

            if(shows!=null && shows.size() >0)
            {
                for (int i=0; i < shows.size(); i++)
                {
                    OnDemand.OnDemandItem item = shows.get(i);
                    String name = item.name;
                    if (this.sentence.searchIsOn() && !this.sentence.Search(name))
                        continue;

                    name = name.trim();
                    if(name.startsWith(this.ondemandshowname))
                    {
                        this.recordingAdapter.add(item);
                    }
                }
            }
        }

        ((ListView) findViewById(R.id.mainlist)).setAdapter(recordingAdapter);
    }


    /**
     * Selection changes need no action.
     */
    AdapterView.OnItemSelectedListener listSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
        {
        }

        public void onNothingSelected(AdapterView<?> adapterView)
        {

        }
    };


    /**
     * Picks the action by type and by the class of the clicked item; each branch that acts starts
     * one activity.
     */
    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            // In mode 0 the configure String opens ConfigurePVR and closes this list, while a rule
            // opens a mode-1 list of its recordings and leaves this one on the back stack.
            if(type ==0)
            {
                Object objectitem = recordingAdapter.getItem(position);

                if (objectitem instanceof String)
                {
                    Intent in_pvrconfig = new Intent(ListRecordings.this.getApplicationContext(), ConfigurePVR.class);
                    startActivity(in_pvrconfig);
                    finish();
                    return;
                }

                PVRec item = (PVRec) recordingAdapter.getItem(position);

                Intent i = new Intent(ListRecordings.this.getApplicationContext(), ListRecordings.class)
                        .putExtra(CONTENT_TYPE, 1)
                        .putExtra(REC_ID, item.recordId);

                startActivity(i);
                return;
            }else if(type ==1)
            {
                Object object = recordingAdapter.getItem(position);
                if (object instanceof PVRec)
                {
                    PVRec item = (PVRec) recordingAdapter.getItem(position);
                    // Playback starts only for available recordings; the link serves both as the
                    // intent's data URI and as content_link.
                    if (item.IsAvailable)
                    {
                        String link = item.link;
                        String key = item.key;

                            Intent i = new Intent(ListRecordings.this.getApplicationContext(), PlayerActivity.class)
                                    .setData(Uri.parse(link))
                                    .putExtra("IsLive",false)
                                    .putExtra("ChanID",0)
                                    .putExtra("content_link",link)
                                    .putExtra("content_key",key);
                            startActivity(i);
                        return;
                    }
                }
            }else if(type ==2)
            {
                Object object = recordingAdapter.getItem(position);
                if (object instanceof ChannelEPG)
                {
                    ChannelEPG epgitem = (ChannelEPG) object;
                        // Guide entries play their recordingUrl with an empty key and use the
                        // programme name as the display title.
                        String link = epgitem.recordingUrl;
                        String name = epgitem.name;

                        Intent i = new Intent(ListRecordings.this.getApplicationContext(), PlayerActivity.class)
                                .putExtra("IsLive",0)
                                .putExtra("content_link",link)
                                .putExtra("content_key","")
                                .putExtra("ConDisplay",name);
                        startActivity(i);
                        return;
                }
            }else if(type ==3)
            {
                Object object = recordingAdapter.getItem(position);
                if (object instanceof OnDemand.OnDemandItem)
                {
                    OnDemand.OnDemandItem od = (OnDemand.OnDemandItem) object;

                    // The on-demand link is the server link for the item's ServerID with the
                    // item's TMSId appended as a tmsid parameter.
                    String link = tvServices.GetServerLinkById(od.ServerID);
                        link += "&tmsid="+od.TMSId;

                    Intent i = new Intent(ListRecordings.this.getApplicationContext(), PlayerActivity.class)
                            .putExtra("IsLive",0)
                            .putExtra("content_link",link)
                            .putExtra("content_key","")
                            .putExtra("ConDisplay",od.name);
                    startActivity(i);
                    return;
                }else if (object instanceof String)
                {
                    // A header String opens a mode-4 list for the same category, narrowed to the
                    // names that start with the header.
                    String curItem= (String) object;

                    Intent i = new Intent(ListRecordings.this.getApplicationContext(), ListRecordings.class)
                            .putExtra(CONTENT_TYPE, 4)
                            .putExtra(CONTENT_CATEGORY, category)
                            .putExtra(ONDEMAND_SHOWNAME, curItem);

                    startActivity(i);
                    return;
                }
            }else if(type ==4)
            {
                Object objectitem = recordingAdapter.getItem(position);

                if (objectitem instanceof OnDemand.OnDemandItem)
                {
                    OnDemand.OnDemandItem od = (OnDemand.OnDemandItem) objectitem;

                    // Built the same way as the mode-3 link.
                    String link = tvServices.GetServerLinkById(od.ServerID);
                    link += "&tmsid="+od.TMSId;

                    Intent i = new Intent(ListRecordings.this.getApplicationContext(), PlayerActivity.class)
                            .putExtra("IsLive",0)
                            .putExtra("content_link",link)
                            .putExtra("content_key","")
                            .putExtra("ConDisplay",od.name);
                    startActivity(i);
                    return;
                }
            }else
            {
                // Any other type reacts only to a String item, by opening ConfigurePVR.
                Object objectitem = recordingAdapter.getItem(position);
                if (objectitem instanceof String)
                {
                    Intent in_pvrconfig = new Intent(ListRecordings.this.getApplicationContext(), ConfigurePVR.class);
                    startActivity(in_pvrconfig);
                    finish();
                }
            }

        }
    };

    /**
     * Array adapter over mixed item types; it is built with resource 0, so getView inflates its
     * own row layout instead of relying on ArrayAdapter's default.
     */
    public class RecordingListAdapter extends ArrayAdapter<Object>
    {
        /**
         * The owning activity, read for the current font size on each bind.
         */
        private ListRecordings activity;

        public RecordingListAdapter(ListRecordings context, Context c)
        {
            super(c, 0);
            this.activity = context;
        }

        @Override
        public Object getItem(int position)
        {
            return super.getItem(position);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {

                Object o = getItem(position);

                // A row is inflated only when no recycled view is offered; recycled rows keep
                // their minimum height of 300 pixels, and their text and visibility are reset
                // below.
                if (convertView == null)
                {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(R.layout.list_single_recordings, null, true);
                    convertView.setMinimumHeight(300);
                }

                TextView myText = convertView.findViewById(R.id.main);
                TextView myText2 = convertView.findViewById(R.id.desc);

                final Resources r = ListRecordings.this.getResources();

                // The stored font is dp and is converted to pixels here; the text size is then
                // set in PX so it is not scaled twice. Font 20 at density 2.0 gives 40 px.
                float var = activity.S30minuteFont;
                float VarFont = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, var, r.getDisplayMetrics());

                myText.setTextSize(TypedValue.COMPLEX_UNIT_PX,VarFont);
                ViewGroup.LayoutParams lp=  myText.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                myText.setLayoutParams(lp);

                myText2.setTextSize(TypedValue.COMPLEX_UNIT_PX,VarFont);
                lp=  myText2.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                myText2.setLayoutParams(lp);


                // Every item class sets the text; the String case hides the description but keeps
                // its space, because an INVISIBLE view still takes part in layout.
                if (o instanceof OnDemand.OnDemandItem)
                {
                    OnDemand.OnDemandItem item = (OnDemand.OnDemandItem) o;

                    // Numbered by adapter position, so the numbers run 1, 2, 3 without gaps even
                    // under a search; season and episode are appended only when they are not
                    // empty.
                    String txt = Integer.toString(position+1) + ". "+ item.name + "  ";

                    if (item.season.length()>0)
                    {
                        txt += (" Season:" + item.season);
                    }
                    if (item.number.length()>0)
                    {
                        txt += (" Episode:" + item.number);
                    }

                    String txt2 = "";
                    // A start of 0 or below means no air time is shown; epoch seconds are cast to
                    // long before they are scaled to milliseconds.
                    if(item.start >0)
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd hh:mm", Locale.US);
                        Date date = new Date((long)item.start * 1000);
                        String formattedtime = sdf.format(date);
                        txt2 += formattedtime + '\n';
                    }
                    txt2 += ("[" + item.progType + "] \n");
                    // Commas in the type list become spaces, e.g. 'Drama,Crime' is shown as '[
                    // Drama Crime]'.
                    txt2 += ("[ " + item.type.replaceAll(",", " ") + "]\n");
                    txt2 += (item.desc);

                    myText.setText(txt);
                    myText2.setText(txt2);
                    myText2.setVisibility(View.VISIBLE);
                } else if (o instanceof String)
                {
                    myText.setText((String) o);
                    myText2.setVisibility(View.INVISIBLE);
                } else if (o instanceof PVRec)
                {
                    PVRec res = (PVRec) o;
                    // The mode-0 hint matches onKeyUp, where center or left on this row asks
                    // whether to delete the rule.
                    if(type ==0)
                    {
                        myText.setText(res.show + "     << delete ");
                    }else
                    {
                        myText.setText(res.show);
                    }

                    myText2.setVisibility(View.VISIBLE);
                    myText2.setText(res.desc);
                } else if (o instanceof ChannelEPG)
                {
                    ChannelEPG epg = (ChannelEPG) o;

                    myText.setText(epg.formattedEPG);
                    myText2.setVisibility(View.VISIBLE);
                    myText2.setText(epg.formattedDesc);
                }

                return convertView;
            }
            catch (Exception e)
            {
                // Any failure while binding is printed, and null is returned for the row.
                java.lang.System.out.println(e.toString());
                return null;
            }
        }
    }

    /**
     * Display record for one list row in modes 0 and 1; startT and endT are epoch seconds, and
     * link and key are filled only in mode 1.
     */
    public class PVRec
    {
        public int recordId;
        public int channum;
        public String show;
        public String desc;
        public String link;
        public String key;
        public boolean IsAvailable;
        public boolean IsSeries;
        /**
         * 0 is shown as weekly and any other value as daily.
         */
        public int interval;
        public int recordingsBeforeRoll;
        public long startT;
        public long endT;
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
}
