/*
 * Stand-in for the SmartFoxServer 2X client's ISFSObject: a map of typed values by key.
 */
package com.smartfoxserver.v2.entities.data;

import java.util.Collection;
import java.util.Set;

public interface ISFSObject {
    void putInt(String key, int value);

    void putByte(String key, byte value);

    void putLong(String key, long value);

    void putBool(String key, boolean value);

    void putDouble(String key, double value);

    void putUtfString(String key, String value);

    void putSFSObject(String key, ISFSObject value);

    void putSFSArray(String key, ISFSArray value);

    void putIntArray(String key, Collection<Integer> value);

    Set<String> getKeys();

    SFSDataWrapper get(String key);
}
