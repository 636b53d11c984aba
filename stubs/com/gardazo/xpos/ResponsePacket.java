// Stand-in for the card reader SDK's response packet (com.gardazo.xpos.ResponsePacket): the reader's answer to a
// command, its result (0: the reader ran it) and its bytes.
package com.gardazo.xpos;

import java.util.Arrays;

public class ResponsePacket {
    private final byte[] bytes;
    private final int result;

    ResponsePacket(byte[] bytes, int result) {
        this.bytes = bytes;
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    public int length() {
        return bytes.length;
    }

    /** The byte at index, 0 to 255. */
    public int getByte(int index) {
        return bytes[index] & 0xFF;
    }

    public byte[] getBytes(int offset, int length) {
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }
}
