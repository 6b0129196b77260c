/*
 * Models one TV channel and answers schedule questions from its guide data. The constructor parses
 * the numeric id and number from strings. ParseLivePath builds the stream address and key from a
 * slash-separated path, and SetServerID stores the path that later prefixes recording URLs.
 * epgArray is a public field that no method here assigns; it is a JSON array of program objects
 * whose start and end are epoch-second strings. GetIndexforEPG finds the entry covering a time,
 * and the lookup and display methods build on that index or on ParseEPG, which turns one entry
 * into a ChannelEPG. EPGDisplayIndex is a cursor that MoveLeft, MoveRight and SetChannelIndex keep
 * between 0 and EPGMax.
 */
package com.syvitra.tv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Channel implements Serializable{
    public int cid;
    public int cnum;
    public String logo;
    public String liveUrl;
    public  String cnum_string;
    public String epg;
    public String name;
    public int ServerId;
    public String path;

    public boolean isFavorite;
    public String live_sec_key;
    private TVServices parent;
    /**
     * Program entries as JSON objects; each needs start, end, name, desc, url and type strings,
     * and isOnDemandAvailable also reads avail.
     */
    public JSONArray epgArray;
    public int EPGDisplayIndex;
    /**
     * Inclusive upper bound for EPGDisplayIndex; MoveRight clamps to it.
     */
    public int EPGMax;    // Maximum

    /**
     * Cached on-demand result: 0 means not yet tested, 1 means none found, 2 means found.
     */
    public int onDemandAvailable;

    public Channel(TVServices p, String cid, String name,String logo, String epg,String cnum)
    {
        this.cnum_string = cnum;
        // Integer.parseInt throws NumberFormatException on non-numeric cid or cnum, so
        // construction fails for such input; cnum_string keeps the text form for display.
        this.cid = Integer.parseInt(cid);
        this.cnum = Integer.parseInt(cnum);
        this.name = name;
        this.logo = logo;
        this.parent = p;
        this.epg = epg;

        this.onDemandAvailable = 0;


    }

    /**
     * Returns true when filters is null or contains an Integer equal to cnum; elements that are
     * not Integers are ignored, and an empty list matches nothing.
     */
    public boolean MatchingFilter(List filters){

        // No Filters Set

        if (filters == null) {

            return true;
        }

        // Filter by CNum List
        for (int i = 0; i < filters.size(); i++) {
            Object o =  filters.get(i);
            if (o instanceof Integer)
            {
                // The cast Integer is unboxed here, so values are compared, not references.
                if (((Integer)o) == this.cnum )
                    return true;
            }


        }

        return false;




    }

    public void SetLiveKey(String livekey){
        // Keeps characters 4 through 19 of the key, 16 in all; a key shorter than 20 characters
        // throws StringIndexOutOfBoundsException.
        live_sec_key = livekey.substring(4,20);
    }


    /**
     * Segment 0 is appended to server, segments 1 and 3 are added after slashes, segment 2 goes to
     * SetLiveKey and stays out of the URL, and any later segments are ignored. Example: server
     * "s/" with path "a/b/K/c", where K has at least 20 characters, gives liveUrl "s/a/b/c".
     */
    public void ParseLivePath(String server,String path){
        String[] pathex = path.split("/");
        for (int i = 0; i < pathex.length; i++) {

            if (i == 0)
            {
                this.liveUrl = server + pathex[i];
            }
            else if (i == 1)
            {
                this.liveUrl +="/" + pathex[i];
            }
            else if (i == 2)
            {
                SetLiveKey(pathex[i]);
            }
            else if (i == 3)
            {
                this.liveUrl +="/" + pathex[i];
            }


        }

    }

    public void SetServerID(int serverid,String path){
        this.ServerId = serverid;
        this.path = path;
    }

    /**
     * Reads name, start, end, desc, url and type with getString, which throws on a missing key, so
     * any absent field fails the whole parse. The entry is built with avail "true" and this
     * channel's path and cid.
     */
    public ChannelEPG ParseEPG(JSONObject jsepg) throws Exception {
        String name = jsepg.getString("name");
        String start = jsepg.getString("start");
        String end = jsepg.getString("end");
        String desc = jsepg.getString("desc");
        String url = jsepg.getString("url");

        String uniqueID = "";
        String season = "";
        String number = "";

        if(jsepg.has("TMSId")) {
            uniqueID = jsepg.getString("TMSId");
            // When TMSId is present, season and number must be present too, or getString throws;
            // without TMSId all three stay empty.
            season = jsepg.getString("season");
            number = jsepg.getString("number");
        }

        String showtype = "";
        if (jsepg.getString("type") != null)
        {
            showtype = jsepg.getString("type");
        }


        ChannelEPG  epg = new ChannelEPG(name,start,end,desc,showtype,url,"true",this.path,this.cid,uniqueID,
                season,number);
        return epg;
    }

    /**
     * Answers true if any entry's avail string equals "true". It caches 2 for yes and 1 for no, so
     * later calls skip the scan. A parse failure during the scan also caches 1. Once 1 is cached,
     * the result stays false even if epgArray changes later.
     */
    public boolean isOnDemandAvailable() {


        if (this.onDemandAvailable == 2) {
            return true;
        }

        if (this.onDemandAvailable == 0) {

            // Test for OnDemand

            if (this.epgArray == null || this.epgArray.length() <= 0) {
                this.onDemandAvailable = 1;
                return false;
            }

            try {
                {
                    for (int i = 0; i < epgArray.length(); i++) {
                        JSONObject guide = epgArray.getJSONObject(i);


                        String availB = guide.getString("avail");


                        if (availB.equals("true")) {
                            this.onDemandAvailable = 2;

                            return true;


                        }
                    }

                }
            } catch (Exception v) {
            }
            // Not Found Programs
            this.onDemandAvailable = 1;
            return false;
        }




        return false;


    }


    /**
     * Returns the end of the program airing at time, which is the start of the next slot. With no
     * covering entry, no guide or a parse error, it returns time unchanged. Example: entries
     * 100-200 and 200-300 with time 150 give 200.
     */
    public   long GetNextProgramGuide(long time){

        if (this.epgArray == null || this.epgArray.length() <= 0)
            return time;



        try{
            {
                for (int i = 0; i < epgArray.length(); i++) {
                    JSONObject guide = epgArray.getJSONObject(i);



                    // Test for Current Dat

                    long startT = 0;
                    long startE= 0;


                    String start = guide.getString("start");
                    String end = guide.getString("end");
                    startT = Long.parseLong(start);
                    startE = Long.parseLong(end);

                    if ( startE > time && startT <= time)
                    {
                        return startE;
                    }

                }
            }
        }
        catch (Exception v){
        }

        return time;


    }

    /**
     * Returns the start of the entry before the one covering time, or that entry's own start when
     * it is the first. Example: with entries 100-200 and 200-300, time 250 gives 100 and time 150
     * also gives 100. When nothing covers time, the index is -1, getJSONObject(-1) throws, and
     * time is returned.
     */
    public   long GetPrevProgramGuide(long time){

        if (this.epgArray == null || this.epgArray.length() <= 0)
            return time;



        try{


            int index = GetIndexforEPG(time);
            // Previous Index
            int previ = index-1;
            if (previ >= 0)
            {
                JSONObject guide = epgArray.getJSONObject(previ);
                String start = guide.getString("start");
                return Long.parseLong(start);

            }


            //if index == 0 return first start
            JSONObject guide = epgArray.getJSONObject(index);
            String start = guide.getString("start");
            return Long.parseLong(start);



        }
        catch (Exception v){
        }

        return time;


    }


    /**
     * Returns the parsed program covering time, or null when the guide is empty or nothing covers
     * time, because GetEPGByIndex turns index -1 into null.
     */
    public  ChannelEPG GetEPGByShowTime(long time){
        if (this.epgArray == null || this.epgArray.length() <= 0)
            return null;



        try{


            int i = GetIndexforEPG(time);
            return GetEPGByIndex(i);
        }
        catch (Exception v){
            return null;
        }



    }

    /**
     * Returns -1 when nothing matches or an entry fails to parse.
     */
    public int GetIndexforEPG(long time){
        if (this.epgArray == null || this.epgArray.length() <= 0)
            return -1;


        try{
            {
                for (int i = 0; i < epgArray.length(); i++) {
                    JSONObject guide = epgArray.getJSONObject(i);



                    // Test for Current Dat

                    long startT = 0;
                    long startE= 0;


                    String start = guide.getString("start");
                    String end = guide.getString("end");
                    startT = Long.parseLong(start);
                    startE = Long.parseLong(end);

                    // Intervals are half-open, start <= time < end, so a time equal to one entry's
                    // end belongs to the next entry.
                    if ( startE > time && startT <= time)
                    {

                        return i;
                    }

                }
            }
        }
        catch (Exception v){
            System.out.println(v.toString());
        }

        return -1;



    }


    /**
     * Gives the same result as GetEPGByShowTime without the empty-guide shortcut: GetIndexforEPG
     * returns -1 there, and GetEPGByIndex turns that into null.
     */
    public ChannelEPG findProgramGuide(long time){

        try {


            return GetEPGByIndex(GetIndexforEPG(time));
        }
        catch (Exception v){
            return null;
        }


    }

    /**
     * Returns null for a null guide, an out-of-range index or an entry that ParseEPG rejects;
     * exceptions are swallowed.
     */
    public ChannelEPG GetEPGByIndex(int i ){

        if (epgArray == null) return null;
        try{
            JSONObject guide = epgArray.getJSONObject(i);

            return ParseEPG(guide);

        }
        catch (Exception v){

        }

        return null;


    }


    /**
     * Returns the name of the program airing at time, cut to 25 characters by ChannelEPG. Any
     * failure, including no covering entry or a null guide, prints the exception and returns the
     * empty string.
     */
    public String GetProgramRunning(long time){
        try {

            int i = GetIndexforEPG(time);
            ChannelEPG epg =  ParseEPG(epgArray.getJSONObject(i));


            return epg.name;
        }
        catch (Exception v){
            System.out.println(v.toString());
        }

        return "";
    }

    /**
     * Builds an "Opening <channel>-<show>..." message for entry i, using the time range when the
     * program name is empty; returns the empty string on any failure.
     */
    public String GetDialogDisplayString(int i){

        try{
          ChannelEPG cepg = ParseEPG(epgArray.getJSONObject(i));
            String showname = "";
            if (cepg.name.length() > 0){
                showname = cepg.name;
            }
            else
            {

                showname = cepg.formattedStart + "-" +  cepg.formattedEnd;
            }

            return "Opening " + this.name  + "-"  + showname +"...";
        }
        catch (Exception v){

        }


        return "";
    }

    /**
     * Steps the cursor down, stopping at 0.
     */
    public void MoveLeft(){

        EPGDisplayIndex--;
        if (EPGDisplayIndex < 0)
            EPGDisplayIndex =0;
    }

    /**
     * Steps the cursor up, stopping at EPGMax; if EPGMax is below the current index, the index
     * drops to EPGMax.
     */
    public void MoveRight() {
        EPGDisplayIndex++;
        if (EPGDisplayIndex > EPGMax)
            EPGDisplayIndex = EPGMax;
    }

    /**
     * Unlike MoveLeft and MoveRight, ignores out-of-range values instead of clamping them.
     */
    public void SetChannelIndex(int i){
        if (i > EPGMax) return ;
        if (i < 0) return ;
        EPGDisplayIndex = i;
    }

    /**
     * Returns one string per entry, in array order, from ChannelEPG.GetNameAndTimeFull. It returns
     * null, never a partial list, if the guide is null or any entry fails to parse.
     */
    public List<String> GetNameAndTimeFull(){

        List<String> names = new ArrayList<>();
        try{
            for (int i = 0; i < epgArray.length(); i++) {
                JSONObject guide = epgArray.getJSONObject(i);
                ChannelEPG cepg = ParseEPG(guide);
                names.add(cepg.GetNameAndTimeFull());

            }

        }
        catch (Exception v){
           return null;
        }
        return names;
    }

}
