package com.selvarix.timelinealbum.logic;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide hand-over of objects between screens, such as the photo chosen for the gallery.
 */
public class Session {

    private static final Session session = new Session();

    private final Map<String, Object> values = new HashMap<String, Object>();

    public static Session getSession() {
        return session;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }
}
