/*
 * Stand-in for the SmartFoxServer 2X client's ISFSArray: a list of typed values.
 */
package com.smartfoxserver.v2.entities.data;

import java.util.Collection;

public interface ISFSArray {
    void addInt(int value);

    void addByte(byte value);

    void addLong(long value);

    void addBool(boolean value);

    void addDouble(double value);

    void addUtfString(String value);

    void addSFSObject(ISFSObject value);

    void addSFSArray(ISFSArray value);

    void addIntArray(Collection<Integer> value);

    int size();

    SFSDataWrapper get(int index);
}
