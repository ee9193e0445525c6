/*
 * Lets code handle any tag enum through its wire id and its position; enums already provide
 * ordinal().
 */
package com.elranix.kmsg.kourier;

/**
 * A tag id of a Kourier dictionary. The tag enums implement it; intValue is the id on the wire.
 */
public interface ITag {
    int intValue();

    int ordinal();
}
