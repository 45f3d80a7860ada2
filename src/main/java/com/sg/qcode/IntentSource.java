/*
 * Declares an enum with one constant, so a field of this type holds either NONE or null.
 */
package com.sg.qcode;

/**
 * Where a scan was started from. QCodeActivity only holds a field of this type.
 */
public enum IntentSource {
    NONE
}
