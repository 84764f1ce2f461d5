/*
 * Stand-in for the Bellemex ad SDK's remote-object bridge: one property of a remote class, bound
 * to its setter's name and parameter type.
 */
package com.bellemex.wisper.classrepresentation;

public final class RPCClassProperty {

    private final String name;
    private final RPCClassPropertyMode mode;
    private final String setterName;
    private final RPCMethodParameterType setterParameterType;

    public RPCClassProperty(String name, RPCClassPropertyMode mode, String setterName,
            RPCMethodParameterType setterParameterType) {
        this.name = name;
        this.mode = mode;
        this.setterName = setterName;
        this.setterParameterType = setterParameterType;
    }

    @Override
    public String toString() {
        return name + "(" + mode + ", " + setterName + "(" + setterParameterType + "))";
    }
}
