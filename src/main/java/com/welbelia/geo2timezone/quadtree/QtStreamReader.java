package com.welbelia.geo2timezone.quadtree;

import java.io.DataInputStream;
import java.io.IOException;

public class QtStreamReader {
    private final static byte[] uint32Buffer = new byte[4];
    private final static byte[] shortBuffer = new byte[2];

    // Reads a little-endian unsigned 16-bit value; 0 if fewer bytes were read
    public static synchronized int ReadShort(DataInputStream istream) throws IOException {
        long ret;
        if (istream.read(shortBuffer) == 2) {
            // Masking with 0xFF stops byte values above 127 from sign-extending. Bytes 0x34 0x12
            // give 0x1234 = 4660.
            ret = (long) (shortBuffer[0] & 0xFF);
            ret |= ((long) (shortBuffer[1] & 0xFF)) << 8;


            return (int) ret;
        } else
            return 0;

    }


    // Reads a little-endian unsigned 32-bit value; 0 if fewer bytes were read
    public static synchronized long ReadUInt32(DataInputStream istream) throws IOException {
        long ret;
        if (istream.read(uint32Buffer) == 4) {
            ret = (long) (uint32Buffer[0] & 0xFF);
            ret |= ((long) (uint32Buffer[1] & 0xFF)) << 8;
            ret |= ((long) (uint32Buffer[2] & 0xFF)) << 16;
            // The result ranges from 0 to 4294967295, which fits in a long without going negative.
            ret |= ((long) (uint32Buffer[3] & 0xFF)) << 24;

            return ret;
        } else
            return 0L;

    }
}
