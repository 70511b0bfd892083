/*
 * Provides one shared buffer that builds one event record at a time and returns it as raw bytes or
 * Base64. EventGeneric.pack resets it, writes the header and data, then snapshots and encodes the
 * record.
 */
package com.rensanix.carpool.internal;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class Packer {
    static Packer packer_m=null;
    ByteArrayOutputStream data_m;
    DataOutputStream stream_m;
    byte[] bytes_m;

    public static Packer getInstance() {
        if(packer_m == null)
            packer_m = new Packer();
        return packer_m;
    }

    protected void resetStream() {
        data_m.reset();
    }

    protected void setByteArray() {
        bytes_m = data_m.toByteArray();
    }

    private Packer() {
        data_m = new ByteArrayOutputStream();
        stream_m = new DataOutputStream(data_m);
    }

    public byte[] getBytes() {
        return bytes_m;
    }

    public DataOutputStream getDataOutputStream() {
        return stream_m;
    }

    /**
     * Writes a 13-byte header: an 8-byte epoch in milliseconds, a 1-byte time atom and a 4-byte
     * local offset, big-endian as DataOutputStream writes them.
     */
    public void setTimestamp(EventGeneric generic_event) throws IOException {
        stream_m.writeLong(generic_event.epochElapsedMs());
        stream_m.writeByte(generic_event.getTimeAtom());
        stream_m.writeInt(generic_event.localOffsetMs());
    }

    public String getString() {
        // NO_WRAP keeps the result on one line, so toJson can quote it directly.
        byte[] enc = Base64.encode(bytes_m, Base64.NO_WRAP);
        return new String(enc, Charset.forName("UTF-8"));
    }
}
