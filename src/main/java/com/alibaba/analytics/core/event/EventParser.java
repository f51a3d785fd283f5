/*
 * Converts a JSON object of keyed entries into a list of EventRecord objects. parseEvents walks
 * the keys and keeps only those beginning with "B02N", trimming each key into an event name. Each
 * entry then either becomes a timed record built by createEvent from its "content" object, or,
 * when content equals the "gc_304" marker, becomes a flagged record carrying only the name.
 * createEvent stores the content map as text produced by MapCodec.encode.
 */
package com.alibaba.analytics.core.event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.MapCodec;

public abstract class EventParser {
    public static final List parseEvents(JSONObject jsonObject) {
        if (jsonObject == null) {
            // A null input yields null, not an empty list.
            return null;
        }
        List parsedEventList = new LinkedList();
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            if (!name.startsWith("B02N")) {
                continue;
            }
            JSONObject object = null;
            try {
                object = jsonObject.getJSONObject(name);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            // The first five characters are dropped, so "B02N_abc" becomes "abc". A key of five
            // characters or fewer is kept whole.
            if (name.length() > 5) {
                name = name.substring(5);
            }
            // An entry whose value is not a JSON object fails getJSONObject above and is skipped
            // here.
            if (object == null) {
                continue;
            }
            String contentMaybeFlag = object.optString("content");
            // A missing content reads as an empty string and also takes this branch. getJSONObject
            // then fails, so that entry is dropped.
            if (contentMaybeFlag == null || !contentMaybeFlag.equals("gc_304")) {
                JSONObject contentJSONObject = null;
                try {
                    contentJSONObject = object.getJSONObject("content");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                // The time stays 0 when "t" is absent or cannot be read as a long.
                long time = 0;
                if (object.has("t")) {
                    try {
                        time = object.getLong("t");
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                if (contentJSONObject != null) {
                    parsedEventList.add(createEvent(name, toMap(contentJSONObject), time));
                }
            } else {
                EventRecord event = new EventRecord();
                event.setName(name);
                event.markFlagged();
                parsedEventList.add(event);
            }
        }
        return parsedEventList;
    }

    public static final EventRecord createEvent(String name, Map eventMap, long time) {
        EventRecord event = new EventRecord();
        event.setContent(MapCodec.encode(eventMap));
        event.setName(name);
        event.setTime(time);
        return event;
    }

    /**
     * Values are read with getString, and null keys or values are left out. A JSONException ends
     * the loop and returns the entries gathered so far.
     */
    public static final Map toMap(JSONObject jsonObject) {
        Map map = new HashMap();
        try {
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = jsonObject.getString(key);
                if (key != null && value != null) {
                    map.put(key, value);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

}
