/*
 * Builds OnDemand's lists from a hand-made server cache of four shows, then checks the categories,
 * the dropping of shows on unknown channels, the grouping of parts and show lookup.
 */
package com.syvitra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnDemandTest {
    /**
     * Builds one cached show with empty description, number and season; type holds comma-separated
     * categories, and cid is added only where a channel is wanted.
     */
    private static JSONObject show(String id, String name, String type) throws Exception {
        return new JSONObject().put("TMSId", id).put("name", name).put("desc", "").put("type", type)
                .put("number", "").put("progType", "Movie").put("season", "");
    }

    @Test
    public void categoriesAndPartsComeFromTheShowsOfKnownChannels() throws Exception {
        new Host();
        TVServices tv = new TVServices(RuntimeEnvironment.getApplication());
        // Only channel 102 exists, so show D on channel 999 must be dropped.
        tv.listChannels = Arrays.asList(new Channel(tv, "102", "Movie Max", "", "102", "2"));
        Server server = new Server(tv, "1", "https://localhost:1", "demo", "k", "1", "", "A1", "demo", false);
        server.onDemandCache = new JSONObject().put("list", new JSONArray()
                .put(show("A", "Ocean Life P2", "Documentary,Nature"))
                .put(show("B", "Ocean Life P1", "Nature,"))
                .put(show("C", "Space Race", "Movie").put("cid", "102"))
                .put(show("D", "Lost Channel", "Kids").put("cid", "999")));
        server.lastUpdate = Long.MAX_VALUE;
        OnDemand onDemand = new OnDemand(tv);

        assertTrue(onDemand.UpdateOnDemand(server));
        // Expected categories are sorted and unique. Nature from A and B appears once, B's
        // trailing comma adds nothing, and Kids is absent along with D.
        assertEquals(Arrays.asList("Documentary", "Movie", "Nature"), onDemand.GetListOfCategories());
        assertFalse(onDemand.TMIDExists("D"));
        List<OnDemand.OnDemandItem> nature = onDemand.GetListOfShows("Nature");
        // A and B, named P2 and P1, share the sortName Ocean Life, and A is expected first.
        assertEquals("Ocean Life", nature.get(0).sortName);
        assertEquals("A", nature.get(0).TMSId);
        assertEquals("B", nature.get(1).TMSId);
        // C's cid, stored as the string 102, comes back as the int 102.
        assertEquals(102, onDemand.GetShowInfo("C").cid);
    }
}
