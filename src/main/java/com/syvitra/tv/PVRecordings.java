package com.syvitra.tv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One recording schedule from the back end's GetPVR list, with the recordings made for it so far.
 * The offset is ConfigurePVR's code: 0 records once; a series keeps its limit in the low byte and
 * 0x01000200 (weekly) or 0x01000100 (daily) above it.
 */
public class PVRecordings {
    public int recordId;
    public int cid;
    public String show;
    public boolean isAvailable;
    public boolean IsSeries;
    public int repeatInterval;    // 0 weekly, 1 daily
    public int maxBeforeRoll;
    public int startepoch;
    public int endepoch;
    public List<PVRRecording> listRecordings = new ArrayList<>();

    /**
     * One recording of a schedule: recid is "<recordId>.<start epoch>".
     */
    public class PVRRecording {
        public String recid;
        public String link;
        public String key;
    }

    public PVRecordings(JSONObject item) throws Exception {
        recordId = Integer.parseInt(item.getString("recid"));
        cid = Integer.parseInt(item.getString("cid"));
        show = item.getString("title");
        startepoch = Integer.parseInt(item.getString("start"));
        endepoch = Integer.parseInt(item.getString("end"));

        int offset = Integer.parseInt(item.getString("offset"));
        IsSeries = offset != 0;
        repeatInterval = (offset & 0xFF00) == 0x0100 ? 1 : 0;
        maxBeforeRoll = offset & 0xFF;

        JSONArray rec = item.optJSONArray("rec");
        for (int i = 0; rec != null && i < rec.length(); i++) {
            JSONObject r = rec.getJSONObject(i);
            PVRRecording recording = new PVRRecording();
            recording.recid = r.getString("recid");
            recording.link = r.getString("link");
            recording.key = r.optString("key", "");
            listRecordings.add(recording);
        }
        isAvailable = listRecordings.size() > 0;
    }
}
