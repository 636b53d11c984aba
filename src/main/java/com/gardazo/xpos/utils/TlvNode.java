package com.gardazo.xpos.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One element TlvParser reads: its tag, its length bytes and its value, in hex, whether it is constructed, and the
 * elements a constructed one holds.
 */
public class TlvNode {
    public String tag;
    public String lengthBytes;
    public String value;
    public boolean constructed;
    public List<TlvNode> children = new ArrayList<>();

    @Override
    public String toString() {
        return "TlvNode{tag=" + tag + ", length=" + lengthBytes + ", value=" + value + (constructed ? ", constructed" : "") + "}";
    }
}
