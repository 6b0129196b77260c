/*
 * Screen for scheduling a recording on a chosen channel. onCreate fills spinners for channel,
 * start hour, start minute in ten-minute steps, repeat frequency, series limit and duration, and
 * sets the date picker to today. On save, handleRecord turns the selections into epoch-second
 * start and end times, a title from the channel guide and an encoded frequency value. It passes
 * these to TVServices.SetRecording, then shows a progress dialog that cannot be cancelled and
 * hides the save button. The series-limit spinner is visible only while a repeating frequency is
 * selected.
 */
package com.syvitra.tv;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ConfigurePVR extends AppCompatActivity  {

    /**
     * Service object taken from MainActivity; supplies the channel list and SetRecording.
     */
    TVServices tvServices;
    /**
     * Labels for the frequency spinner; their order matches the positions that handleRecord maps
     * to freq.
     */
    public final String seriesfreq_0 = "ONCE";
    public final String seriesfreq_1 = "WEEKLY";
    public final String seriesfreq_2 = "DAILY";

    /**
     * Series-limit labels whose positions 0, 1 and 2 become 10, 15 and 20 in handleRecord.
     */
    public final String seriesmax_1 = "Max 10 recordings, then delete oldest";
    public final String seriesmax_2 = "Max 15 recordings, then delete oldest";
    public final String seriesmax_3 = "Max 20 recordings, then delete oldest";



    /**
     * Epoch milliseconds of the chosen start, set on each save attempt.
     */
    private long StartTime;
    /**
     * Recording length in seconds.
     */
    private long Duration;
    /**
     * Replaced in onCreate by the saver's display font.
     */
    public int S30minuteFont = 23;
    ProgressDialog dialog;

    /**
     * Offers eight choices in 30-minute steps, from "0 Hours 30 Minutes" to "4 Hours 0 Minutes".
     * handleRecord recomputes the length from the spinner position, so labels and lengths must
     * change together.
     */
    private void SetupDuration(){

        List<String> spinnerArray =  new ArrayList<String>();;
        Spinner sItems = findViewById(R.id.duration);


        for (int i = 0; i < 8; i++) {
            int hours = 0;

            int value = i+1;
            int intMinutes = 30 * value;



            // Example: i = 2 gives 90 minutes, shown as "1 Hours 30 Minutes".
            int minutes = (intMinutes % 60);
            hours = intMinutes / 60;



            spinnerArray.add(Integer.toString(hours) + " Hours " + Integer.toString(minutes) + " Minutes");

        }



        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, spinnerArray);

        sItems.setAdapter(adapter);




    }

    private void SetupMax(){
        List<String> spinnerArray =  new ArrayList<String>();;
        Spinner sItems = findViewById(R.id.seriesnum);
        spinnerArray.add(seriesmax_1);
        spinnerArray.add(seriesmax_2);
        spinnerArray.add(seriesmax_3);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, spinnerArray);

        sItems.setAdapter(adapter);



        // Starts hidden to match frequency position 0, ONCE.
        sItems.setVisibility(View.INVISIBLE);


    }

    private void SetupFreqSpinner()
    {
        List<String> spinnerArray =  new ArrayList<String>();;
        Spinner sItems = findViewById(R.id.seriesfreq);
        spinnerArray.add(seriesfreq_0);
        spinnerArray.add(seriesfreq_1);
        spinnerArray.add(seriesfreq_2);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, spinnerArray);

        sItems.setAdapter(adapter);

        // Any repeating choice, position above 0, shows the series-limit spinner, and ONCE hides
        // it; INVISIBLE keeps its space in the layout.
        sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {



                if (arg2 > 0){
                    Spinner s = findViewById(R.id.seriesnum);
                    s.setVisibility(View.VISIBLE);

                }
                else
                {
                    Spinner s = findViewById(R.id.seriesnum);
                    s.setVisibility(View.INVISIBLE);
                }




            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });


    }


    /**
     * Labels follow listChannels order, so a spinner position indexes the same Channel in
     * handleRecord; the list must not change between setup and save.
     */
    private void SetupChannelSpinner(){

        List channels =    tvServices.listChannels;

        List<String> spinnerArray =  new ArrayList<String>();




        for (int i = 0; i < channels.size(); i++) {
            Channel channel = (Channel) channels.get(i);
            spinnerArray.add(channel.cnum_string + ". " + channel.name);

        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);


        Spinner sItems = findViewById(R.id.channellist);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sItems.setAdapter(adapter);
    }

    /**
     * Hour positions 0 to 23 are labelled in 12-hour form (0 is 12AM, 12 is 12PM, 13 is 1PM),
     * while handleRecord uses the position directly as a 24-hour hour.
     */
    private void SetupStartTimeSpinner(){
        List<String> spinnerArray =  new ArrayList<String>();

        for (int i = 0; i < 24; i++) {


            String sHour = "";
            if (i < 12)
            {
                if (i == 0)
                {
                    sHour = "12AM";

                }
                else
                {
                    sHour = Integer.toString(i) + "AM";
                }

            }
            else
            {
                if (i == 12)
                {
                    sHour = "12PM";

                }
                else
                {
                    sHour = Integer.toString(i-12) + "PM";
                }
            }



            spinnerArray.add(sHour);



        }


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);


        Spinner sItems = findViewById(R.id.starthour);

        sItems.setAdapter(adapter);




        List<String> spinnerArray2 =  new ArrayList<String>();

        // Six minute choices, 00 to 50; handleRecord multiplies the position by 10.
        for (int i = 0; i < 6; i++) {

            spinnerArray2.add(i == 0 ? "00": Integer.toString(i *10));



        }


        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, spinnerArray2);


        Spinner sItems2 = findViewById(R.id.startmin);

        sItems2.setAdapter(adapter2);




    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_pvr);

        // The label is made unfocusable and the channel list takes initial focus.
        TextView tv = findViewById(R.id.textView);
        tv.setFocusable(false);
        Spinner channelListtv = findViewById(R.id.channellist);
        channelListtv.requestFocus();


        // tvServices must be set before SetupChannelSpinner, which reads its channel list.
        this.tvServices = MainActivity.GetTvServices();
        S30minuteFont = this.tvServices.saver.GetDisplayFont();

        Calendar c = Calendar.getInstance();

        DatePicker dp = findViewById(R.id.date_picker);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Calendar months are zero-based, which is what DatePicker.updateDate expects.
        dp.updateDate(year,month,day);

        //Setup DropDowns
        SetupStartTimeSpinner();
        SetupChannelSpinner();
        SetupFreqSpinner();
        SetupMax();

        SetupDuration();

        Button saveBtn = findViewById(R.id.save);

        saveBtn.setOnClickListener(handleRecord);



    }

    // The saving dialog stays up until SetRecording closes the form.
    @Override
    protected void onDestroy() {
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }


    /**
     * Reads every selection, validates it and submits one recording. It returns early without any
     * message when no channel is selected or the date text fails to parse.
     */
    View.OnClickListener handleRecord = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Spinner sItems = findViewById(R.id.channellist);

            int itempos = sItems.getSelectedItemPosition();
            Channel c = itempos < 0 ? null : tvServices.listChannels.get(itempos);

            if (c == null)
                return;

            Spinner smax = findViewById(R.id.seriesnum);
             int seriesMax = 0;

            int imax = smax.getSelectedItemPosition();
            // Position 0 maps to 10, 1 to 15, and anything else, including -1 for no selection, to
            // 20; the value matters only for repeating frequencies.
            if (imax == 0)
                seriesMax = 10;
            else if (imax == 1)
                seriesMax = 15;
            else
                seriesMax = 20;

            Spinner sFreq = findViewById(R.id.seriesfreq);
            int ifreq = sFreq.getSelectedItemPosition();
            int freq = 0;

            // ONCE sends 0, while WEEKLY and DAILY OR the series limit into fixed flag constants;
            // WEEKLY with limit 15 gives 0x0100020F. Any other position falls back to the WEEKLY
            // constant.
            if (ifreq == 0)
            {
                freq = 0;
            }
            else if (ifreq == 1)
            {
                freq = seriesMax | 0x01000200;
            }
            else if (ifreq == 2)
            {
                freq = seriesMax | 0x01000100;
            }
            else
            {
                freq = seriesMax | 0x01000200;
            }


            Spinner ssHour = findViewById(R.id.starthour);
            int shour = ssHour.getSelectedItemPosition();

            Spinner sMin = findViewById(R.id.startmin);
            int smin = sMin.getSelectedItemPosition();

            smin *= 10;


            String cid =  Integer.toString(c.cid) ;

            try {

                DatePicker dp = findViewById(R.id.date_picker);
                TimeZone timezone = TimeZone.getDefault();


                // The month is made one-based here, and no field is zero-padded; when parsing,
                // SimpleDateFormat accepts single-digit numbers and ignores the trailing space.
                String starttimedate = Integer.toString(dp.getYear()) + "-"
                        + Integer.toString(dp.getMonth() + 1) + "-" + Integer.toString(dp.getDayOfMonth())
                        + " " + shour + ":" + smin + ":00 ";



                // Parsed in the device's default time zone, so the chosen hour is local time.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(timezone);

                Date mDate = format.parse(starttimedate);

                StartTime = mDate.getTime();


            }

            catch (Exception vx){

                vx.printStackTrace();
                return;

            }


            Spinner sDuration = findViewById(R.id.duration);
            int idu = sDuration.getSelectedItemPosition();
            // Position 0 means 30 minutes, so the index is made one-based before multiplying.
            idu += 1;
            // add 30 minutes * index
            int iminutes = idu * 30;


            Integer min = iminutes % 60;
            Integer hhours = iminutes / 60;


            // Example: position 2 gives 90 minutes, which is 1 hour and 30 minutes, so 5400
            // seconds.
            Duration =(hhours * (60*60)) + (min *60);

            String offset = Integer.toString(freq);

            String starttime = Long.toString(StartTime/1000);
            // End time in epoch seconds: a start of 1000 with 7200 gives 8200.
            String endtime = Long.toString(StartTime/1000 + Duration);
            String title = "";

            // Rejects any start before now, compared in milliseconds, so an hour already past on
            // today's date fails here.
            if (StartTime < System.currentTimeMillis())
            {
                Toast.makeText(ConfigurePVR.this,"Invalid Start Date - ... ", Toast.LENGTH_LONG).show();
                return;
            }

            // The title comes from the program airing at the start time; with no matching guide
            // entry it stays empty.
            ChannelEPG epg= c.GetEPGByShowTime(StartTime/1000);
            if (epg != null)
            {
                title = epg.name;
            }

            // Sends both times in epoch seconds and the frequency as decimal text.
            tvServices.SetRecording(ConfigurePVR.this,cid,starttime,endtime,title,offset);
            Toast.makeText(ConfigurePVR.this,"PVR: Saving ... ", Toast.LENGTH_LONG).show();






            // The user cannot dismiss this dialog; onDestroy dismisses it.
            dialog = new ProgressDialog(ConfigurePVR.this);
            dialog.setMessage("Saving...");

            dialog.setIndeterminate(true);
            dialog.setCancelable(false);

            dialog.show();



           // Hidden so the form cannot be submitted again from this button.
           Button btn = findViewById(R.id.save);
            if (btn != null)
            {
                btn.setVisibility(View.INVISIBLE);
            }

        }

    };

    AdapterView.OnItemSelectedListener listClickListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                   int arg2, long arg3) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    };

    /**
     * Every key, listed or not, goes to the default handling, so the cases change no behaviour.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0: {
                return super.onKeyUp(keyCode,event);
            }

            case KeyEvent.KEYCODE_1: {
                return super.onKeyUp(keyCode,event);
            }

            case KeyEvent.KEYCODE_2: {
                return super.onKeyUp(keyCode,event);
            }
            case KeyEvent.KEYCODE_3: {
                return super.onKeyUp(keyCode,event);
            }

            case KeyEvent.KEYCODE_4: {
                return super.onKeyUp(keyCode,event);
            }

            case KeyEvent.KEYCODE_5: {
                return super.onKeyUp(keyCode,event);
            }

            case KeyEvent.KEYCODE_6: {
                return super.onKeyUp(keyCode,event);
            }

            case KeyEvent.KEYCODE_7: {
                return super.onKeyUp(keyCode,event);
            }

            case KeyEvent.KEYCODE_8: {
                return super.onKeyUp(keyCode,event);
            }


            case KeyEvent.KEYCODE_9: {
                return super.onKeyUp(keyCode,event);
            }


            case KeyEvent.KEYCODE_DPAD_LEFT:
                return super.onKeyUp(keyCode,event);
            case KeyEvent.KEYCODE_DPAD_UP:
                return super.onKeyUp(keyCode,event);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return super.onKeyUp(keyCode,event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                return super.onKeyUp(keyCode,event);
            case KeyEvent.KEYCODE_DEL:
                return super.onKeyUp(keyCode,event);
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:

                return super.onKeyUp(keyCode,event);
            case KeyEvent.KEYCODE_MENU:
                return super.onKeyUp(keyCode,event);

        }
        return super.onKeyUp(keyCode,event);
    }

}
