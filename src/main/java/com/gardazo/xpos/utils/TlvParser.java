/*
 * Turns BER-TLV data given as hex strings into flat lists of TlvNode records and checks whether a
 * buffer holds a whole element. parse hex-decodes its input and hands it to parseNested, which
 * walks each tag, length and value in turn. Constructed values are walked recursively, and only
 * primitive elements are appended to one static list that both methods share. Because that list is
 * shared, each parse call clears it and returns a copy. parseFlat reads headers only, findByTag
 * searches a node list, and isCompleteTlv tests just the first element's header against the buffer
 * size.
 */
package com.gardazo.xpos.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * tlv aray analysis tool
 */
public class TlvParser {
    /**
     * Holds the primitive nodes collected at every recursion depth; it is reused across calls, so
     * it lives only until the next parse clears it.
     */
    private static ArrayList<TlvNode> nodes = new ArrayList<>();

    /**
     * parse tlv data, descending into constructed tags
     */
    public static List<TlvNode> parse(String tlv) {
        try {
            // Clearing first drops nodes from the previous call; returning a copy keeps the
            // caller's list intact when a later parse clears this one.
            nodes.clear();
            return new ArrayList<>(parseNested(hexToBytes(tlv)));
        } catch (Exception e) {
            // A failure partway through, such as a truncated element or a non-hex character, still
            // returns the nodes read before it; null is returned only when nothing was read.
            if (nodes.size() > 0) {
                return new ArrayList<>(nodes);
            }
        }
        return null;
    }

    /**
     * parse tlv data, adding primitive tags to the shared list
     */
    private static List<TlvNode> parseNested(byte[] bytes) {
        byte[] tag;
        boolean isConstracted;
        byte[] lengthBytes;
        int loc = 0;
        // parse tag
        while (loc < bytes.length) {
            tag = new byte[1];
            // Bit 0x20 of the first tag byte marks a constructed element, whose value is itself a
            // TLV sequence.
            isConstracted = (bytes[loc] & 0x20) == 0x20;
            // When the low five bits are all set, the tag continues: every following byte with its
            // high bit set adds another byte, and the first byte without it ends the tag. For 9F
            // 02, index stays 1, so the tag is two bytes and loc advances by 2.
            if ((bytes[loc] & 0x1f) == 0x1f) {
                // multi-byte tag
                int index = 1;
                while ((bytes[loc + index] & (byte) 0x80) == (byte) 0x80) {
                    index++;
                }
                tag = new byte[index + 1];
                System.arraycopy(bytes, loc, tag, 0, tag.length);
                loc += index + 1;
            } else {
                tag[0] = bytes[loc];
                loc++;

                // A zero one-byte tag ends the walk, so trailing zero bytes are treated as the end
                // of the data.
                if (tag[0] == 0x00) {
                    break;
                }
            }

            // parse length
            lengthBytes = new byte[1];
            // With the high bit set, the low seven bits count the length bytes that follow. For C2
            // 82 01 B0, len is 3, so lengthBytes holds 82 01 B0, which readLength turns into 432.
            if ((bytes[loc] & (byte) 0x80) == (byte) 0x80) {
                int len = (bytes[loc] & 0x7f) + 1;
                lengthBytes = new byte[len];
                System.arraycopy(bytes, loc, lengthBytes, 0, len);
                loc += len;
            } else {
                lengthBytes[0] = bytes[loc];
                loc++;
            }

            //  parse value
            byte[] value = new byte[readLength(lengthBytes)];
            System.arraycopy(bytes, loc, value, 0, value.length);
            loc += value.length;


            // The recursive call appends its children straight to the shared list, so its return
            // value is not needed, and no node is made for the constructed tag itself.
            if (isConstracted) {
                parseNested(value);
            } else {
                TlvNode node = new TlvNode();
                node.tag = toHexString(tag);
                node.lengthBytes = toHexString(lengthBytes);
                node.value = toHexString(value);
                node.constructed = isConstracted;
                nodes.add(node);
            }

        }
        // Returns the shared static list itself, not a copy.
        return nodes;
    }

    /**
     * parse tags and lengths only
     */
    public static List<TlvNode> parseFlat(String tlv) {
        try {
            return parseFlatBytes(hexToBytes(tlv));
        } catch (Exception e) {

        }
        // Any exception while decoding or parsing ends in null, with no partial result.
        return null;
    }

    /**
     * parse tags and lengths only; value bytes are not skipped
     */
    private static List<TlvNode> parseFlatBytes(byte[] bytes) {
        int loc = 0;
        ArrayList<TlvNode> nodes = new ArrayList<>();
        byte[] tag;
        boolean isConstracted;
        byte[] lengthBytes;

        // parse tag
        while (loc < bytes.length) {
            tag = new byte[1];
            isConstracted = (bytes[loc] & 0x20) == 0x20 ? true : false;
            if ((bytes[loc] & 0x1f) == 0x1f) {
                // multi-byte tag
                int index = 1;
                while ((bytes[loc + index] & (byte) 0x80) == (byte) 0x80) {
                    index++;
                }
                tag = new byte[index + 1];
                System.arraycopy(bytes, loc, tag, 0, tag.length);
                loc += index + 1;
            } else {
                tag[0] = bytes[loc];
                loc++;
                if (tag[0] == 0x00) {
                    break;
                }
            }
            // parse length
            lengthBytes = new byte[1];
            if ((bytes[loc] & (byte) 0x80) == (byte) 0x80) {
                int len = (bytes[loc] & 0x7f) + 1;
                lengthBytes = new byte[len];
                System.arraycopy(bytes, loc, lengthBytes, 0, len);
                loc += len;
            } else {
                lengthBytes[0] = bytes[loc];
                loc++;

            }

            // Each node records the tag, the raw length bytes and the constructed flag; its value
            // is left unset.
            TlvNode node = new TlvNode();
            node.tag = toHexString(tag);
            node.lengthBytes = toHexString(lengthBytes);
            node.constructed = isConstracted;
            nodes.add(node);

        }
        return nodes;
    }

    /**
     * read length of tlv
     */
    private static int readLength(byte[] lengthBytes) {
        int len = 0;
        // Long form combines the count bytes after the lead byte big-endian. Short form is the
        // lead byte itself, from 0 to 127.
        if ((lengthBytes[0] & (byte) 0x80) == (byte) 0x80) {
            int count = lengthBytes[0] & 0x7f;
            for (int i = 1; i < count + 1; i++) {
                len = (len << 8) | (lengthBytes[i] & 0xff);
            }
        } else
            len = lengthBytes[0] & 0xff;
        return len;
    }

    /**
     * hex string convet byte array
     */
    public static byte[] hexToBytes(String str) {
        // An empty string gives null. For an odd length, the last character is ignored because of
        // the integer division.
        if (str.length() < 1) {
            return null;
        }
        byte[] byteArray = new byte[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            // Integer.parseInt throws NumberFormatException for a character that is not a hex
            // digit.
            byte high = (byte) (Integer.parseInt(str.substring(i * 2, (i * 2 + 1)), 16));
            byte low = (byte) (Integer.parseInt(str.substring(i * 2 + 1, (i * 2 + 2)), 16));
            byteArray[i] = (byte) (high * 16 + low);
        }
        return byteArray;
    }

    /**
     * byte array convet hex string
     */
    protected static String toHexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 always gives three hex digits, and dropping the first leaves two
            // lowercase digits with a leading zero. For 0x0A, 0x10A becomes "10a", then "0a".
            String hex = Integer.toString((b[i] & 0xFF) + 0x100, 16).substring(1);
            ret = ret + hex;
        }
        return ret;
    }

    /**
     * find data in tlv
     */
    public static TlvNode findByTag(List<TlvNode> nodes, String tag) {
        for (int index = 0; index < nodes.size(); index++) {
            TlvNode node = nodes.get(index);
            // The comparison ignores case because toHexString emits lowercase, so "C2" matches a
            // stored "c2". The first match in depth-first list order wins.
            if (node.tag.equalsIgnoreCase(tag)) {
                return node;
            } else if (node.constructed) {
                TlvNode tenp = findByTag(node.children, tag);
                if (tenp != null) {
                    return tenp;
                }
            }
        }
        return null;

    }

    public static void main(String[] args) {
        String tlv = "5F20114F47554E4C4559452F544F4C554C4F50454F07A00000000410105F24032206309F160F4243544553543132333435363738009F21030944229A032008319F02060000000000859F03060000000000009F34034203019F12104465626974204D6173746572436172649F0607A00000000410109F4E0F616263640000000000000000000000C408539983FFFFFF9124C10A00119112000765E00014C708DD94488BD3B70449C00A00119112000765E0001AC28201B0092CDE89AD2755FC0D9D027FD4192597F307EB2B6BFD18696A5F5E39D83036243777B09F9C1ACCA3C663AC8426B2B40DC33D60FB2D86FCA93BA2984C9B93E816328DB111CF6144A1B910D8657EB2148D99C9DE7AC96D6E6BC1012AE17FC525E3C6169C4B514BB6395451D1F2D8C0E240383726047E2FC3D913338A9B2330E39B02DA45AAF1B5850487A1FE58ED0BB839B3FEFB80A7173E8D2A4A47FCA664B86BE9A4428762576F2C5B8AB1BD77385E69F3CDC67427BDA4E8666B7C3E983A123848131C7B355B12EFFFF84E27983BFEEC9FC4FDE0A67983AA1DB92BC7EBCC3B4CE0EE04B729CF680A50AB03132557E4C074205D1A9625A442DFDCF6835EBC0C32631ABDA08537076F1B83C37D4310BAE9773A0EFFC2885B4FBA9696AC50C8362A4882ECA6560804255934EBBE60FA4C6DCD0478FF53CACF49E54FCA40627753263FF3D49FB942A19A9B578A979655C333D7E88FAA32868F8D1010CDD626727E880BCD0B36A49C19A934F62334E05DA33803E0C8CEC4E0449E337C3771DB40997C63A2DF4316631D5A730210A6AF7E9748EDBF078D7AD3EFE6552B974FF6C99A3F6578D29547F805DED4AEDDAEEFAE45B9";
        List<TlvNode> nodes = parse(tlv);
        for (TlvNode node : nodes) {
            System.out.println(node.toString());
        }

        // In the sample, C2 uses the long-form length 82 01 B0, so its value is 432 bytes.
        TlvNode tlvNode = findByTag(nodes
                , "C2");
        System.out.println("c2 = " + tlvNode.value);


    }

    public static boolean isCompleteTlv(String tlv) {
        // A buffer that starts with tag 9F06 counts as complete without its length being checked.
        if (tlv.startsWith("9F06")) {
            return true;
        }
        if (tlv.startsWith("00")) {
            return false;
        }
        byte[] tlvBytes = hexToBytes(tlv);
        boolean isConstracted;
        int loc = 0;
        byte b = tlvBytes[loc];
        isConstracted = (b & 0x20) == 0x20;

        // A constructed first element is always reported incomplete.
        if (isConstracted) {
            return false;
        }

        if ((b & 0x1f) == 0x1f) {
            int index = 1;
            // Unlike the parsers, each step here is bounds-checked, so a short buffer returns
            // false instead of throwing.
            while (loc + index < tlvBytes.length && (tlvBytes[loc + index] & (byte) 0x80) == (byte) 0x80) {
                index++;
            }
            loc += index + 1;
            if (loc >= tlvBytes.length) {
                return false;
            }
        } else {
            if (b == 0) {
                return false;
            }
            loc++;
            if (loc >= tlvBytes.length) {
                return false;
            }
        }

        // parse length
        byte[] lengthBytes = new byte[1];
        if ((tlvBytes[loc] & (byte) 0x80) == (byte) 0x80) {
            int len = (tlvBytes[loc] & 0x7f) + 1;
            if (loc + len > tlvBytes.length) {
                return false;
            }
            lengthBytes = new byte[len];
            System.arraycopy(tlvBytes, loc, lengthBytes, 0, len);
            loc += len;
        } else {
            lengthBytes[0] = tlvBytes[loc];
            loc++;
        }

        // complete when the value fits in the remaining bytes
        if (readLength(lengthBytes) + loc <= tlvBytes.length) {
            return true;
        } else {
            return false;
        }
    }
}
