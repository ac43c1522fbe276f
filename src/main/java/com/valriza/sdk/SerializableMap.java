package com.valriza.sdk;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries PBSdk's payment params to SubActivity in the intent extra "map".
 */
public class SerializableMap implements Serializable {
    /**
     * The map and its values must be Serializable for the intent extra to be written.
     */
    private Map<String, Object> map;

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }
}
