/*
 * Carries a free-text string as an event, packed after the shared timestamp header as one length
 * byte and then at most 255 bytes of its UTF-8 encoding.
 */
package com.rensanix.carpool.internal;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class EventEchoString extends EventGeneric {
    @Override
    public String getEventType() {
        return "echo";
    }

    @Override
    public int getEventPriority() {
        return PRIORITY_ECHO_STRING;
    }

    String echo_string_m;

    /**
     * Uses the base no-argument constructor, so the event gets a fresh UtcOffset instead of a
     * supplied one.
     */
    public EventEchoString(String echo_string) {
        this.echo_string_m = echo_string;
    }

    public EventEchoString(UtcOffset utc_offset_m, String echo_string) {
        super(utc_offset_m);
        this.echo_string_m = echo_string;
    }

    public void setData(String echo_string) {
        this.echo_string_m = echo_string;
    }

    @Override
    protected void setPackerData(DataOutputStream data_output_stream) throws IOException {
        if(echo_string_m == null)
            throwUninitialized();
        byte byte_data[] = echo_string_m.getBytes(Charset.forName("UTF-8"));
        // A length up to 255 is written as-is and a longer one is capped: 300 bytes gives a length
        // byte of 255, and only the first 255 bytes follow.
        int len=0xff;
        if(byte_data.length <= 0xff)
            len = (byte_data.length & 0xff);
        data_output_stream.write(len);
        for(int i = 0; i < len; ++i)
            data_output_stream.writeByte(byte_data[i]);
    }
}
