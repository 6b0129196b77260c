/*
 * Holds the signed-in session. InitalizeTVInfo posts a Login and fills the server and channel
 * lists. The later loads use those servers: the profile and recordings use the first one, while
 * guides and on-demand data use each one. The state field moves from TV_EMPTY_DATA to
 * TV_LOGIN_STARTED, and then either to a negative code or, once any guide loads, to TV_READY. Each
 * reply must carry status success and the expected sec value, or the call fails. Recording changes
 * run on their own thread and end by closing or recreating the calling screen.
 */
package com.syvitra.tv;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's core: signs in to the back end, holds its servers, channels, guide, recordings and
 * on-demand shows, and answers the screens. The loads run on MainActivity's background task.
 */
public class TVServices {
    /**
     * State codes: 0 to 2 mark progress, and negative values give the reason sign-in stopped.
     */
    public static final int TV_EMPTY_DATA = 0;
    public static final int TV_LOGIN_STARTED = 1;
    public static final int TV_READY = 2;
    public static final int ERROR_EMPTY_USER = -1;
    public static final int INVALID_USER_PASS = -2;
    public static final int ERROR_CONNECTION_ERROR = -3;
    public static final int ERROR_OPENED_LOGINPAGE = -4;

    public Context ctx;
    public SaveInformation saver;
    public String mUser;
    public String mPass;
    /**
     * Set only by InitalizeTVInfo and UpdateEPG.
     */
    public int state = TV_EMPTY_DATA;
    /**
     * Holds a back-end status, "no answer from" with the address, or the text of an exception from
     * a recording change.
     */
    public String lasterror = "";
    public boolean LoginMobile;
    public long lastUpdate;
    public String proflabel = "";
    public String proffavpic, profondemandpic, profpvrpic, proflivepic, proflogomain, profbackpic;
    /**
     * Replaced as a whole on each sign-in, never edited in place, so a reader holding the old list
     * keeps a consistent snapshot.
     */
    public List<Channel> listChannels = new ArrayList<>();

    private List<Server> listServers = new ArrayList<>();
    /**
     * Null until RetrivePVRRecording first succeeds. GetPVRRecordings hands it out as is.
     */
    private List<PVRecordings> listPVR;
    private final OnDemand onDemand = new OnDemand(this);

    public TVServices(Context ctx) {
        this.ctx = ctx;
        saver = new SaveInformation();
        saver.loadData(ctx);
    }

    public int GetState() {
        return state;
    }

    /**
     * Signs in with the stored user to the stored server address, or to the string resource's
     * when none is stored, and builds the servers and channels from the answer.
     */
    public boolean InitalizeTVInfo() throws Exception {
        state = TV_LOGIN_STARTED;
        // Reloaded so that a user or server saved after construction is the one used.
        saver.loadData(ctx);
        mUser = saver.cachedUsername;
        mPass = saver.cachedPassword;
        // An empty user stops before any network call. A null password is sent below as an empty
        // string.
        if (mUser == null || mUser.length() == 0) {
            state = ERROR_EMPTY_USER;
            return false;
        }
        String url = saver.cachedServerIP;
        if (url == null || url.length() == 0)
            url = ctx.getString(R.string.server_url);

        JSONObject request = new JSONObject();
        request.put("ver", "1.00");
        request.put("com", "Login");
        request.put("user", mUser);
        request.put("pass", mPass == null ? "" : mPass);
        request.put("dev", saver.android_id);
        // Blocking post, so this method must run off the UI thread. A null answer means no reply
        // was read.
        String answer = Server.postData(ctx, url + "/IPTVWebServices/WorkerWebServices.php", request.toString());
        if (answer == null) {
            lasterror = "no answer from " + url;
            state = ERROR_CONNECTION_ERROR;
            return false;
        }
        JSONObject login = new JSONObject(answer);
        String status = login.getString("sta");
        // Checked before the signature so that bad credentials get their own state even when sec
        // does not match.
        if (status.equals("invalid")) {
            state = INVALID_USER_PASS;
            return false;
        }
        // Both the expected sec value and the status "success" are required. Any other status is
        // kept in lasterror.
        if (!login.getString("sec").equals("SERVER_SIGNATURE_PLACEHOLDER") || !status.equals("success")) {
            lasterror = status;
            state = ERROR_CONNECTION_ERROR;
            return false;
        }

        List<Server> servers = new ArrayList<>();
        JSONArray jServers = login.getJSONArray("servers");
        for (int i = 0; i < jServers.length(); i++) {
            JSONObject s = jServers.getJSONObject(i);
            // The entry's num and user fields are each passed in two argument positions, and the
            // last argument is always false.
            servers.add(new Server(this, s.getString("num"), s.getString("url"), s.getString("user"),
                    s.getString("key"), s.getString("num"), s.getString("stream"), s.getString("account"),
                    s.getString("user"), false));
        }
        // Raw list: contains compares its elements with the boxed cid, so a match needs Integer
        // elements, as SetFavorite saves them.
        List favorites = saver.GetListFavorite();
        List<Channel> channels = new ArrayList<>();
        JSONArray jChannels = login.getJSONArray("chan");
        for (int i = 0; i < jChannels.length(); i++) {
            JSONObject c = jChannels.getJSONObject(i);
            Channel channel = new Channel(this, c.getString("cid"), c.getString("name"), c.getString("logo"),
                    c.getString("epg"), c.getString("cnum"));
            channel.isFavorite = favorites != null && favorites.contains(channel.cid);
            channels.add(channel);
        }
        // Both lists are swapped in only after the whole answer has parsed. An exception part way
        // through leaves the previous lists in place.
        listServers = servers;
        listChannels = channels;
        return true;
    }

    /**
     * Reads the provider's label and image names, and stores those images and the channel logos
     * in the app's files directory.
     */
    public boolean GetProfile() throws Exception {
        // Uses only the first server. With an empty server list this throws
        // IndexOutOfBoundsException.
        Server server = listServers.get(0);
        JSONObject profile = PostCommand(server, new JSONObject().put("com", "GetProfile"));
        if (profile == null)
            return false;
        proflabel = profile.getString("label");
        // Each field gets the file name DownloadImage returns, or null when the name was empty or
        // the download failed.
        proflivepic = DownloadImage(server, profile.getString("live"));
        profondemandpic = DownloadImage(server, profile.getString("ondemand"));
        profpvrpic = DownloadImage(server, profile.getString("pvr"));
        proffavpic = DownloadImage(server, profile.getString("fav"));
        proflogomain = DownloadImage(server, profile.getString("logo"));
        profbackpic = DownloadImage(server, profile.getString("back"));
        // Logo files are stored under their own names. The returned names are not kept.
        for (Channel channel : listChannels)
            DownloadImage(server, channel.logo);
        return true;
    }

    private String DownloadImage(Server server, String name) {
        if (name == null || name.length() == 0)
            return null;
        try {
            MyHttpClient client = new MyHttpClient(true, ctx, server.ServerUrl + "/images/" + name);
            client.GetOutputStream().close();
            if (client.GetResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (InputStream in = client.GetInputStream();
                 OutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), name))) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB pieces until read returns 0 or -1.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            return name;
        } catch (Exception e) {
            System.out.println(e.toString());
            return null;
        }
    }

    /**
     * Posts a command with the fields Server.java sends after login; returns the answer, or null
     * when the back end is not reached or does not answer success.
     */
    private JSONObject PostCommand(Server server, JSONObject request) throws Exception {
        // These puts overwrite any same-named fields the caller set.
        request.put("ver", "1.00");
        request.put("id", server.AccountID);
        request.put("sec", server.key);
        request.put("user", server.Username);
        String answer = Server.postData(ctx, server.ServerUrl + "/IPTVWebServices/WorkerWebServices.php",
                request.toString());
        if (answer == null)
            return null;
        JSONObject parsed = new JSONObject(answer);
        // A missing sec or sta field throws JSONException to the caller instead of returning null.
        if (!parsed.getString("sec").equals("SERVER_SIGNATURE_PLACEHOLDER") || !parsed.getString("sta").equals("success")) {
            lasterror = parsed.getString("sta");
            return null;
        }
        return parsed;
    }

    /**
     * Loads every server's guide; once one has loaded the screens may open.
     */
    public boolean UpdateEPG(boolean visualLimit) {
        boolean loaded = false;
        for (Server server : listServers)
            loaded |= server.GetFullEPG(visualLimit);
        if (loaded) {
            // Wall-clock milliseconds of the latest load in which at least one guide arrived.
            lastUpdate = System.currentTimeMillis();
            state = TV_READY;
        }
        return loaded;
    }

    public boolean RetrivePVRRecording() throws Exception {
        JSONObject answer = PostCommand(listServers.get(0), new JSONObject().put("com", "GetPVR"));
        if (answer == null)
            return false;
        List<PVRecordings> recordings = new ArrayList<>();
        JSONArray list = answer.getJSONArray("list");
        // One malformed entry throws and leaves the previous list unchanged.
        for (int i = 0; i < list.length(); i++)
            recordings.add(new PVRecordings(list.getJSONObject(i)));
        listPVR = recordings;
        return true;
    }

    public boolean UpdateOnDemand() {
        boolean updated = false;
        for (Server server : listServers)
            updated |= onDemand.UpdateOnDemand(server);
        return updated;
    }

    public boolean UpdateOnDemandToken() {
        boolean updated = false;
        for (Server server : listServers)
            updated |= server.GetOnDemandToken();
        return updated;
    }

    /**
     * Linear search that returns the first channel with this cid, or null when there is none.
     */
    public Channel GetChannel(int cid) {
        for (Channel channel : listChannels) {
            if (channel.cid == cid)
                return channel;
        }
        return null;
    }

    /**
     * A spoken word as a menu command: -1 exit, -2 on demand, -3 live, -4 recordings,
     * -5 favourites, 0 none.
     */
    public int FindMatchingCommand(String word) {
        // Row i gives the code -(i+1). For example, "pvr" is in row 3, so it returns -4.
        String[][] commands = {
                {"exit", "close", "quit"},
                {"demand", "ondemand", "shows"},
                {"live", "channels", "guide"},
                {"recordings", "recording", "pvr"},
                {"favourites", "favorites", "favourite", "favorite"}};
        // Lower-cased with the default locale, and only whole words match, so "live!" gives 0.
        String w = word.toLowerCase();
        for (int i = 0; i < commands.length; i++) {
            for (String command : commands[i]) {
                if (command.equals(w))
                    return -(i + 1);
            }
        }
        return 0;
    }

    /**
     * The channel number spoken, or the number of the first channel whose name holds a spoken
     * word; -1 when "exit" is said, 0 when nothing matches.
     */
    public int FindMatchingChan(String[] words) {
        for (String word : words) {
            // Exit is checked first, so any exit word wins over a number or name in the same
            // phrase.
            if (FindMatchingCommand(word) == -1)
                return -1;
        }
        Sentence sentence = new Sentence();
        sentence.Init(words);
        // Only a positive result counts as a spoken channel number.
        if (sentence.IsChannelNumber() > 0)
            return sentence.IsChannelNumber();
        for (Channel channel : listChannels) {
            if (sentence.Search(channel.name))
                return channel.cnum;
        }
        return 0;
    }

    public boolean AddFavoriteChannel(int cid) {
        return SetFavorite(cid, true);
    }

    public boolean RemoveFavoriteChannel(int cid) {
        return SetFavorite(cid, false);
    }

    /**
     * Marks the channel and stores the ids of all favourite channels.
     */
    private boolean SetFavorite(int cid, boolean favorite) {
        Channel channel = GetChannel(cid);
        if (channel == null)
            return false;
        channel.isFavorite = favorite;
        // Rebuilds and saves the whole favourite set from the channel flags each time, so the
        // saved ids always match the in-memory flags. The return value is the save's result.
        List<Integer> favorites = new ArrayList<>();
        for (Channel each : listChannels) {
            if (each.isFavorite)
                favorites.add(each.cid);
        }
        return saver.SaveListFavorite(favorites);
    }

    /**
     * Ids of the channels whose guide has an entry available for catch-up.
     */
    public List<Integer> GetListOnDemandChannels() {
        List<Integer> channels = new ArrayList<>();
        for (Channel channel : listChannels) {
            if (channel.isOnDemandAvailable())
                channels.add(channel.cid);
        }
        return channels;
    }

    public List<String> GetListCategories() {
        return onDemand.GetListOfCategories();
    }

    public String GetShowCategory(int i) {
        // Builds the category list again on every call. An index outside it throws
        // IndexOutOfBoundsException.
        return GetListCategories().get(i);
    }

    public List<OnDemand.OnDemandItem> GetShows(String category) {
        return onDemand.GetListOfShows(category);
    }

    /**
     * The server's on-demand link with its token as the query; callers append "&tmsid=".
     */
    public String GetServerLinkById(int serverId) {
        for (Server server : listServers) {
            if (server.id == serverId)
                return server.ServerLink + "?token=" + server.token;
        }
        // Returns an empty string, not null, when no server has this id.
        return "";
    }

    public String GetServerLink(int cid) {
        Channel channel = GetChannel(cid);
        return channel == null ? "" : GetServerLinkById(channel.ServerId);
    }

    public List<PVRecordings> GetPVRRecordings() {
        return listPVR;
    }

    public PVRecordings findRecording2(int recordId) {
        // Null before the first successful RetrivePVRRecording.
        if (listPVR == null)
            return null;
        for (PVRecordings recording : listPVR) {
            if (recording.recordId == recordId)
                return recording;
        }
        return null;
    }

    /**
     * Sends a schedule to the back end and reads the list again; the calling form then closes.
     */
    public void SetRecording(Context context, String cid, String start, String end, String title, String offset) {
        // The fields travel as name/value pairs. Because rebuild is false, the calling screen
        // finishes afterwards.
        ChangeRecordings(context, false, "SetPVR", "cid", cid, "start", start, "end", end, "title", title, "offset", offset);
    }

    /**
     * Deletes a schedule and reads the list again; the calling list is then rebuilt.
     */
    public void DeleteRecording(Context context, int recordId) {
        ChangeRecordings(context, true, "DelPVR", "recid", Integer.toString(recordId));
    }

    private void ChangeRecordings(Context context, boolean rebuild, String command, String... fields) {
        // Runs on its own thread because PostCommand blocks on the network.
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject().put("com", command);
                // Even positions are names and odd positions their values, so ("recid", "42")
                // becomes {"recid":"42"}.
                for (int i = 0; i < fields.length; i += 2)
                    request.put(fields[i], fields[i + 1]);
                PostCommand(listServers.get(0), request);
                // The list is reloaded even when the command failed, so the screen shows what the
                // back end holds.
                RetrivePVRRecording();
            } catch (Exception e) {
                lasterror = e.toString();
            }
            // context must be an Activity or this cast throws. The screen is finished or recreated
            // even when the post failed.
            Activity screen = (Activity) context;
            screen.runOnUiThread(rebuild ? screen::recreate : screen::finish);
        }).start();
    }
}
