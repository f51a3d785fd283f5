// Stand-in for the sign-in SDK: the usage tracker, which keeps the events it is sent.
package com.ali.auth.third.core.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserTrackerService {
    public static class Event {
        public final String name;
        public final Map<String, String> ext;

        Event(String name, Map<String, String> ext) {
            this.name = name;
            this.ext = ext;
        }
    }

    private final List<Event> events = new CopyOnWriteArrayList<Event>();

    public void send(String name, Map<String, String> ext) {
        events.add(new Event(name, ext));
    }

    public List<Event> getEvents() {
        return events;
    }
}
