/*
 * Stand-in for the SmartFoxServer 2X client's SFSDataType: the types of value that SFSObject and
 * SFSArray hold here.
 */
package com.smartfoxserver.v2.entities.data;

public enum SFSDataType {
    BOOL, BYTE, INT, LONG, FLOAT, DOUBLE, UTF_STRING, INT_ARRAY, SFS_ARRAY, SFS_OBJECT
}
