/*
 * A named analytics event whose attributes are set through chained calls and read by the loggers.
 */
package fi.selbenix.maggio.library.event;

import java.util.HashMap;
import java.util.Map;

/**
 * A named analytics event with attributes.
 */
public class LibraryEvent {

    /**
     * The known attribute names. getAllAttributes returns a copy, so callers can't change this
     * array.
     */
    private static final String[] ALL_ATTRIBUTES = {
            "AdvertisingIdentifier", "Orientation", "Timestamp", "TimestampTZ", "OSVersion",
            "PublisherExternalUserId", "Tab", "ProductName", "ProductTag", "IssueName", "IssueID",
            "PageNumber", "ContentName", "CategoryName", "Classification", "Transition", "Duration",
    };

    public final String name;
    /**
     * Null until the first attribute is set, so readers must allow for an event without
     * attributes.
     */
    public Map<String, Object> attributes;

    private LibraryEvent(String name) {
        this.name = name;
    }

    public static LibraryEvent obtain(String name) {
        return new LibraryEvent(name);
    }

    public LibraryEvent withAttribute(String key, String value) {
        setAttribute(key, value);
        return this;
    }

    public LibraryEvent withAttribute(String key, int value) {
        // An int value is stored as its decimal string, so 3 is stored as "3".
        setAttribute(key, String.valueOf(value));
        return this;
    }

    /**
     * Creates the map on first use. A repeated key replaces the earlier value.
     */
    public void setAttribute(String key, Object value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }

    /**
     * The names of the attributes that analytics requests may carry.
     */
    public static String[] getAllAttributes() {
        return ALL_ATTRIBUTES.clone();
    }

    @Override
    public String toString() {
        return "LibraryEvent{" + name + ", " + attributes + "}";
    }
}
