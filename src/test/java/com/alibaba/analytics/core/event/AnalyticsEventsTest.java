/*
 * Checks event parsing, the tpk and sw-plugin config listeners, and flushing of cached records.
 * The listeners write into the process-wide ConfigManager and StatsUtil, so the tests read their
 * results from there.
 */
package com.alibaba.analytics.core.event;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.ConfigManager;
import util.ThreadManager;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {
    @Test
    public void parseEvents() throws Exception {
        // A null object parses to null, not to an empty list.
        assertNull(EventParser.parseEvents(null));
        // Of the four keys only B02N_login and B02N_gc yield records, with the prefix stripped;
        // "other" and B02N_bad are dropped.
        List list = EventParser.parseEvents(new JSONObject("{\"B02N_login\":{\"content\":{\"a\":\"x\",\"b\":2},\"t\":5},"
                + "\"B02N_gc\":{\"content\":\"gc_304\",\"t\":7},\"B02N_bad\":{\"content\":\"text\"},\"other\":{\"content\":{}}}"));
        assertEquals(2, list.size());
        EventRecord login = (EventRecord) list.get(0), gc = (EventRecord) list.get(1);
        assertEquals("login", login.getName());
        assertEquals(5, login.getTime());
        assertFalse(login.isFlagged());
        // The map content is kept as JSON text and comes back with both of its keys.
        JSONObject content = new JSONObject(login.getContent());
        assertEquals(2, content.length());
        assertEquals("x", content.getString("a"));
        assertEquals("2", content.getString("b"));
        // The string content of gc gives a flagged record with null content and time 0, even
        // though t is 7.
        assertEquals("gc", gc.getName());
        assertTrue(gc.isFlagged());
        assertNull(gc.getContent());
        assertEquals(0, gc.getTime());
    }

    @Test
    public void tpkStoresMd5AndStat() {
        TpkConfigListener listener = new TpkConfigListener();
        listener.onEvent("ut_bussiness", Collections.singletonMap("tpk", "abc"));
        // Lower-case hex MD5 of "abc".
        String md5 = "900150983cd24fb0d6963f7d28e17f72";
        assertEquals(md5, ConfigManager.getInstance().getTpk());
        assertEquals(md5, StatsUtil.get("tpk_md5"));
        // A missing tpk key or a null value leaves both the stored hash and the stat unchanged.
        listener.onEvent("ut_bussiness", Collections.emptyMap());
        listener.onEvent("ut_bussiness", Collections.singletonMap("tpk", null));
        assertEquals(md5, ConfigManager.getInstance().getTpk());
        assertEquals(md5, StatsUtil.get("tpk_md5"));
    }

    @Test
    public void swPluginOnlyEnabledByTrue() {
        SwPluginConfigListener listener = new SwPluginConfigListener();
        // "false" and other keys leave the switch off; the key match ignores case, and once on,
        // "false" does not turn it back off.
        listener.onConfigChanged("sw_plugin", "false");
        listener.onConfigChanged("other", "true");
        assertFalse(ConfigManager.getInstance().isSwPluginEnabled());
        listener.onConfigChanged("SW_PLUGIN", "true");
        listener.onConfigChanged("sw_plugin", "false");
        assertTrue(ConfigManager.getInstance().isSwPluginEnabled());
    }

    @Test
    public void flushSendsCachedRecords() throws Exception {
        EventRecord a = new EventRecord(), b = new EventRecord();
        BaseTask.cacheRecord(a);
        BaseTask.cacheRecord(b);
        BaseTask.reportStatus(null);
        new FlushTask().execute();
        // ThreadManager runs tasks one by one in order, so waiting for this empty task means the
        // flush submitted before it has finished.
        ThreadManager.getInstance().submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertTrue(BaseTask.getSentRecords().containsAll(Arrays.asList(a, b)));
        assertTrue(BaseTask.getCachedRecords().isEmpty());
        assertTrue(BaseTask.getStoredRecords().isEmpty());
        assertEquals("0", BaseTask.getLastStatus());
    }
}
