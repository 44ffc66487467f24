/*
 * Stand-in for the SmartFoxServer 2X client's SFSObject: typed values kept by key, in the order
 * they were put. A null value leaves the key out.
 */
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SFSObject implements ISFSObject {
    private final Map<String, SFSDataWrapper> dataHolder = new LinkedHashMap<String, SFSDataWrapper>();

    public static SFSObject newInstance() {
        return new SFSObject();
    }

    private void put(String key, SFSDataType type, Object value) {
        if (value == null) {
            dataHolder.remove(key);
        } else {
            dataHolder.put(key, new SFSDataWrapper(type, value));
        }
    }

    public void putInt(String key, int value) {
        put(key, SFSDataType.INT, value);
    }

    public void putByte(String key, byte value) {
        put(key, SFSDataType.BYTE, value);
    }

    public void putLong(String key, long value) {
        put(key, SFSDataType.LONG, value);
    }

    public void putBool(String key, boolean value) {
        put(key, SFSDataType.BOOL, value);
    }

    public void putDouble(String key, double value) {
        put(key, SFSDataType.DOUBLE, value);
    }

    public void putUtfString(String key, String value) {
        put(key, SFSDataType.UTF_STRING, value);
    }

    public void putSFSObject(String key, ISFSObject value) {
        put(key, SFSDataType.SFS_OBJECT, value);
    }

    public void putSFSArray(String key, ISFSArray value) {
        put(key, SFSDataType.SFS_ARRAY, value);
    }

    public void putIntArray(String key, Collection<Integer> value) {
        put(key, SFSDataType.INT_ARRAY, value == null ? null : new ArrayList<Integer>(value));
    }

    public Set<String> getKeys() {
        return dataHolder.keySet();
    }

    public SFSDataWrapper get(String key) {
        return dataHolder.get(key);
    }
}
