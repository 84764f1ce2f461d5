/*
 * Stand-in for the Bellemex ad SDK's remote-object bridge: a Java class registered under a remote
 * name, with its properties.
 */
package com.bellemex.wisper.classrepresentation;

import java.util.ArrayList;
import java.util.List;

public final class RPCClass {

    private final Class<?> classRef;
    private final String mapName;
    private final List<RPCClassProperty> properties = new ArrayList<>();

    public RPCClass(Class<?> classRef, String mapName) {
        this.classRef = classRef;
        this.mapName = mapName;
    }

    public void addProperty(RPCClassProperty property) {
        properties.add(property);
    }

    @Override
    public String toString() {
        return mapName + "=" + classRef.getName() + properties;
    }
}
