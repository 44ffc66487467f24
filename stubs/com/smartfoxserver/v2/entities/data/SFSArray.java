/*
 * Stand-in for the SmartFoxServer 2X client's SFSArray: typed values kept in order.
 */
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SFSArray implements ISFSArray {
    private final List<SFSDataWrapper> dataHolder = new ArrayList<SFSDataWrapper>();

    private void add(SFSDataType type, Object value) {
        dataHolder.add(new SFSDataWrapper(type, value));
    }

    public void addInt(int value) {
        add(SFSDataType.INT, value);
    }

    public void addByte(byte value) {
        add(SFSDataType.BYTE, value);
    }

    public void addLong(long value) {
        add(SFSDataType.LONG, value);
    }

    public void addBool(boolean value) {
        add(SFSDataType.BOOL, value);
    }

    public void addDouble(double value) {
        add(SFSDataType.DOUBLE, value);
    }

    public void addUtfString(String value) {
        add(SFSDataType.UTF_STRING, value);
    }

    public void addSFSObject(ISFSObject value) {
        add(SFSDataType.SFS_OBJECT, value);
    }

    public void addSFSArray(ISFSArray value) {
        add(SFSDataType.SFS_ARRAY, value);
    }

    public void addIntArray(Collection<Integer> value) {
        add(SFSDataType.INT_ARRAY, new ArrayList<Integer>(value));
    }

    public int size() {
        return dataHolder.size();
    }

    public SFSDataWrapper get(int index) {
        return dataHolder.get(index);
    }
}
