/*
 * Serves as the base for timestamped events that serialize to a compact Base64 string and can be
 * grouped by type into a JSON object. Each event reads its timestamp, time atom and local offset
 * from its own UtcOffset. pack drives the shared Packer through a fixed sequence, and toJson uses
 * pack on every event of every type group.
 */
package com.rensanix.carpool.internal;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class EventGeneric {
    UtcOffset utc_offset_m;

    /**
     * SystemEventManager orders events by these values, and the lowest value is the first
     * displaced when its queue is full.
     */
    static final int PRIORITY_PULSE = 0;
    static final int PRIORITY_ECHO_STRING = 10;
    static final int PRIORITY_TRACKING_STATE = 20;
    static final int PRIORITY_LOCATION = 30;

    public EventGeneric(UtcOffset utc_offset) {
        this.utc_offset_m = (UtcOffset)utc_offset.clone(); // make a copy of utc_offset
    }

    public EventGeneric() {
        this.utc_offset_m = new UtcOffset();
    }

    public abstract int getEventPriority();

    /**
     * Pairs epoch milliseconds with the time atom, so events within the same millisecond are
     * ordered by atom; LocationEventManager keys its TreeMap on this.
     */
    public OrderedTimestamp getOrderedTimestamp() {
        return new OrderedTimestamp(epochElapsedMs(), getTimeAtom());
    }

    public byte getTimeAtom() {
        return utc_offset_m.timeAtom();
    }

    public long epochElapsedMs() {
        return utc_offset_m.epochElapsedMs();
    }

    public int localOffsetMs() {
        return utc_offset_m.localOffsetMs();
    }

    public abstract String getEventType();

    protected abstract void setPackerData(DataOutputStream data_output_stream) throws IOException;

    /**
     * Names the enclosing class when the event class is nested, otherwise the class itself, and
     * reports the missing data as a NullPointerException.
     */
    protected void throwUninitialized() {
        String class_name;
        Class etype;
        etype = getClass().getEnclosingClass();
        if(etype != null)
            class_name = etype.getName();
        else
            class_name = getClass().getName();
        String msg = String.format("%s:  setData must be called before getPackerInstance", class_name);
        throw new NullPointerException(msg);
    }

    /**
     * Writes one length byte and then the UTF-8 bytes, capped at 255; the string must be non-null
     * because it is encoded directly.
     */
    protected void setPackerString(DataOutputStream data_output_stream, String string) throws IOException {
        byte byte_data[] = string.getBytes(Charset.forName("UTF-8"));
        int len=0xff;
        if(byte_data.length <= 0xff)
            len = (byte_data.length & 0xff);
        data_output_stream.write(len);
        for(int i = 0; i < len; ++i)
            data_output_stream.writeByte(byte_data[i]);
    }

    /**
     * The order is required: reset, then the header so it starts the buffer, then the subclass
     * data, then setByteArray so getString encodes the whole record. Every event shares this one
     * buffer, so each pack must finish before another starts.
     */
    public String pack() throws IOException {
        Packer packer = Packer.getInstance();
        packer.resetStream();
        packer.setTimestamp(this);
        DataOutputStream data_output_stream = packer.getDataOutputStream();
        setPackerData(data_output_stream);
        packer.setByteArray();
        return packer.getString();
    }

    public static String toJson(Iterable<EventGeneric> event_collection) {
        Hashtable<String, LinkedList<EventGeneric>> hash = eventCollectionAsHash(event_collection);
        Iterator<String> key_it = hash.keySet().iterator();

        // separating event types
        StringBuilder sb = new StringBuilder();
        // An empty collection, or one holding only nulls, yields an empty string rather than "{}".
        if ( key_it.hasNext() ) {
            sb.append("{");
            while (key_it.hasNext()) {
                String key = key_it.next();
                LinkedList<EventGeneric> list = hash.get(key);
                Iterator<EventGeneric> event_it = list.iterator();

                // Produces output such as {"loc":["b64","b64"],"pulse":["b64"]}, with type keys in
                // the Hashtable's iteration order rather than input order.
                sb.append(String.format("\"%s\":[", key));
                while (event_it.hasNext()) {
                    EventGeneric event = event_it.next();
                    String json;
                    try {
                        json = event.pack();
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue;
                    }
                    sb.append("\"");
                    sb.append(json);
                    sb.append("\"");
                    if (event_it.hasNext() == true)
                        sb.append(",");
                }
                sb.append("]");
                if (key_it.hasNext() == true)
                    sb.append(",");
            }
            sb.append("}");
        }
        return sb.toString();
    }

    /**
     * Buckets events by type in input order and skips null entries.
     */
    private static Hashtable<String, LinkedList<EventGeneric>> eventCollectionAsHash(Iterable<EventGeneric> event_collection) {
        Hashtable<String, LinkedList<EventGeneric>> hash = new Hashtable<>();
        Iterator<EventGeneric> it = event_collection.iterator();
        while (it.hasNext()) {
            EventGeneric event = it.next();
            if (event == null)
                continue;
            String key = event.getEventType();
            if (hash.containsKey(key) == false)
                hash.put(key, new LinkedList<EventGeneric>());
            LinkedList<EventGeneric> list = hash.get(key);
            list.add(event);
        }
        return hash;
    }
}
