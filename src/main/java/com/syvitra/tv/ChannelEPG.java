/*
 * Holds one program guide entry and precomputes its display strings. The constructor takes
 * epoch-second start and end as text and keeps both the full name and a name cut to 25 characters.
 * It formats the start as weekday, day and 12-hour time, and the end as 12-hour time with AM/PM,
 * both in the US locale. formattedEPG and formattedDesc combine those times with the name, desc
 * and showtype. copy rebuilds the same strings through formatData after taking another entry's
 * fields. Entries sort by full name, and IsRepeated matches entries by UniqueID and full name.
 */
package com.syvitra.tv;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChannelEPG implements Comparable<ChannelEPG>,Serializable {


    public String name;
    /**
     * Untruncated name, used for ordering and repeat checks; name holds at most its first 25
     * characters.
     */
    public String fullname;

    public int chanid;
    public String season;
    public String number;

    /**
     * False only when the avail text is exactly "false"; any other value counts as available.
     */
    public boolean availB;
    private String start,end,url;
    private String path;
    /**
     * Epoch seconds parsed from the start and end text.
     */
    public long startT,endT;
    public String showtype;
    public String desc;
    public String recordingUrl;
    public String UniqueID;



    /**
     * Start and end as Date values, rebuilt by formatData.
     */
    Date d,d2;
    public String formattedStart;
    public String formattedEnd;
    public String formattedEPG;     // Name and time Full

    public String formattedDesc;     //  Description Full


    /**
     * Orders entries by String.compareTo on the full names, which is case-sensitive.
     */
    @Override
    public int compareTo(ChannelEPG o) {

        return this.fullname.compareTo(o.fullname);
    }


    /**
     * Half-open check: true when startT <= time < endT, so a program that ends exactly at time
     * does not count.
     */
    public boolean duringTime(long time){

        return (this.startT<=time &&this.endT > time);


    }



    /**
     * Returns true when listepgs holds an entry with the same UniqueID and the same full name; a
     * matching UniqueID with a different name is skipped. The list must hold only ChannelEPG
     * objects, or the cast throws. Channel.ParseEPG gives entries without TMSId an empty UniqueID,
     * so two such entries with equal full names also count as repeats.
     */
    public static boolean IsRepeated(ChannelEPG epg, List listepgs){
        String uid = epg.UniqueID;

        for (int i = 0; i < listepgs.size(); i++) {
            ChannelEPG repcheck = (ChannelEPG) listepgs.get(i);
            if (uid.equals(repcheck.UniqueID))
            {

                // Names Check
                if (!epg.fullname.equals(repcheck.fullname))
                {
                    continue;
                }

                return true;
            }
        }
        return false;
    }




    private String available;

    public ChannelEPG(String name,String start,String end,String desc,String showtype,String url,String avail,String path,int chanid,
                      String uniqueID,String season,String number) {
       // A 30-character title keeps only its first 25 characters in name; fullname keeps all of
       // it.
       if (name.length() > 25)
           this.name = name.substring(0,25);
       else
           this.name = name;


        this.fullname = name;
        this.showtype = showtype;
        this.desc = desc;

        this.start = start;
        this.end = end;
        this.url = url;
        this.chanid = chanid;
        this.available = avail;

        // Integer.parseInt accepts values only up to 2147483647, so larger times or non-numeric
        // text throw NumberFormatException, and the entry is not built.
        this.startT = Integer.parseInt(start);
        this.endT = Integer.parseInt(end);
        this.season = season;
        this.number = number;
        this.UniqueID = uniqueID;


        if (this.available.equals("false"))
            this.availB = false;
        else
            this.availB = true;

        this.path =path;
        this.recordingUrl = path + "/" + url;




        // startT is a long, so multiplying by 1000 stays in long arithmetic and turns seconds into
        // the milliseconds Date expects.
        d = new Date(this.startT*1000);
        d2 = new Date(this.endT*1000);

        // The formatters use the default time zone, and hh is the 12-hour clock, so the start
        // omits AM/PM while the end carries it, as in "Mon 05 07:30-08:00PM".
        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd hh:mm", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mmaaa", Locale.US);

        formattedStart = sdf.format(d);
        formattedEnd = sdf2.format(d2);


        String sShowType = "";
        if (this.showtype.length() > 0)
        {
            // Commas in showtype become spaces inside brackets: "Movie,Drama" gives "[ Movie
            // Drama]".
            sShowType = "[ " + this.showtype.replace(","," ")+ "]";
        }
        // When the entry is available but its name is empty, formattedEPG and formattedDesc are
        // left null. In the other cases formattedEPG is built the same way, and desc follows the
        // bracketed type only when desc is non-empty.
        if (this.availB )
        {
            if(name.length() > 0)
            {
                if (desc.length() > 0){
                    formattedEPG = formattedStart + "-" + formattedEnd + " " + name;
                    formattedDesc = sShowType + " " + desc;
                }
                else {
                    formattedEPG = formattedStart + "-" + formattedEnd + " " + name;
                    formattedDesc =  sShowType;
                }

            }
        }
        else
        {
            if (desc.length() > 0) {
                formattedEPG = formattedStart + "-" + formattedEnd + " " + name;
                formattedDesc = sShowType + " " + desc;
            }
            else
            {
                formattedEPG = formattedStart + "-" + formattedEnd + " " + name;
                formattedDesc = sShowType;
            }
        }




    }

    /**
     * Takes name, showtype, desc, times, url, availability and path from source, then rebuilds the
     * display strings. fullname, season, number and UniqueID keep their current values, so
     * compareTo and IsRepeated still see this entry's earlier identity.
     */
    public void copy(ChannelEPG source){
        this.name = source.name;
        this.showtype = source.showtype;
        this.desc = source.desc;

        this.start = source.start;
        this.end = source.end;
        this.url = source.url;
        this.chanid = source.chanid;
        this.available = source.available;
        this.startT = source.startT;
        this.endT = source.endT;

        if (this.available.equals("false"))
            this.availB = false;
        else
            this.availB = true;

        this.path = source.path;
        this.recordingUrl = path + "/" + url;

        formatData();


    }



  /**
   * Returns the time range and name on two lines, using the 25-character name, or the empty string
   * when name is null or empty.
   */
  public String GetNameAndTimeFull()
  {
      if(name != null && name.length() > 0)
      {
         return formattedStart + "-" + formattedEnd + "\n" + name;


      }
      else
      {
          return "";

      }

  }

    /**
     * Like GetNameAndTimeFull, but shows only the start time and cuts the name to 23 characters.
     */
    public String GetNameAndTime()
    {
        if(name != null && name.length() > 0)
        {
            if (name.length() > 23)
            {

                return formattedStart + "\n" + name.substring(0,23);
            }
            return formattedStart + "\n" + name;


        }
        else
        {
            return "";

        }

    }

    public String GetShortName()
    {
        if(name != null && name.length() > 0)
        {
            if (name.length() > 23)
            {

                return  name.substring(0,23);
            }
            return  name;


        }
        else
        {
            return "";

        }

    }

    /**
     * Empty only when both desc and name are empty; otherwise returns formattedDesc, which may be
     * only the bracketed type, or null in the case the constructor leaves unset.
     */
    public String GetEPGDescFull(){
        if (this.desc.length() <= 0 && this.name.length() <= 0)
        {
            return "";
        }

        return  formattedDesc;
    }

    /**
     * While the current clock is within startT inclusive to endT exclusive, returns "Live Now"
     * plus the name. Otherwise it returns the time range plus the name, or the empty string when
     * the name is empty. Names longer than 80 characters are cut to 80.
     */
    public String GetFullEPGString()
    {
        String sname = name;

        if (name.length() > 80)
        {
            // too many chars
            sname = name.substring(0,80);
        }

        long nowsec = System.currentTimeMillis() / 1000;
        String stime = formattedStart + "-" + formattedEnd;



        if( nowsec >= startT && nowsec < endT){

            if (sname  != null && sname.length() > 0)
            {
                return "Live Now" + "\n" + sname;

            }
            else{
                return "Live Now";
            }


        }
        else
        {
            if (sname.length() > 0)
            {


                return stime + "\n"  + sname;

            }
            else
            {
                return "";

            }
        }


    }

    /**
     * Recomputes d, d2 and the formatted strings from the current fields, following the
     * constructor's rules.
     */
    private void formatData(){
        d = new Date(this.startT*1000);
        d2 = new Date(this.endT*1000);

        Calendar cal = Calendar.getInstance();  // creates calendar

        cal.setTime(d);

        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd hh:mm", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mmaaa", Locale.US);

        this.formattedStart = sdf.format(d);
        this.formattedEnd = sdf2.format(d2);

        String sType = "";
        if (this.showtype.length() > 0) {
            sType = "[ " + this.showtype.replace(",", " ") + "]";
        }

        if (this.availB )
        {



            if(name.length() > 0)
            {




                if (this.desc.length() > 0){
                    this.formattedEPG = formattedStart + "-" + formattedEnd + " " + name;
                    this.formattedDesc = sType + " " + desc;
                }
                else
                {
                    this.formattedEPG = formattedStart + "-" + formattedEnd + " " + name;
                    this.formattedDesc =  sType;

                }

            }
        }
        else
        {

            if (this.desc.length() > 0) {
                this.formattedEPG = formattedStart + "-" + formattedEnd + " " + name;
                this.formattedDesc = sType + " " + desc;
            }
            else
            {
                this.formattedEPG = formattedStart + "-" + formattedEnd + " " + name;
                this.formattedDesc = sType;
            }
        }
    }


}
