/*
 * Stand-in for the Bellemex ad SDK: the type of a remote-object setter's parameter.
 */
package com.bellemex.wisper.classrepresentation;

public enum RPCMethodParameterType {
    HASHMAP,
    INSTANCE,
    ARRAY,
    NUMBER,
    BOOLEAN
}
