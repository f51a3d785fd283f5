package com.alibaba.analytics.core.event;

import store.Entry;

/**
 * Holds one parsed event: its name, encoded content, time and a one-way flag.
 */
public class EventRecord extends Entry {
    private String name = null;
    private String content = null;

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Defaults to 0 when no time was set.
     */
    private long time = 0;

    /**
     * Only markFlagged changes this, and nothing resets it to false.
     */
    private boolean flagged = false;

    public long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void markFlagged() {
        this.flagged = true;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public String getContent() {
        return content;
    }

    public void setName(String name) {
        this.name = name;
    }
}
