/*
 * Stand-in for the Bellemex ad SDK: whether a remote-object property can be written.
 */
package com.bellemex.wisper.classrepresentation;

public enum RPCClassPropertyMode {
    READ_ONLY,
    READ_WRITE
}
