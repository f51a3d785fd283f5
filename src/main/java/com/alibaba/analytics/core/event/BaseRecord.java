/*
 * Record base type holding a name and content, both null until set.
 */
package com.alibaba.analytics.core.event;

import store.Entry;

public class BaseRecord extends Entry{
    protected String name = null;
    protected String content = null;
}
