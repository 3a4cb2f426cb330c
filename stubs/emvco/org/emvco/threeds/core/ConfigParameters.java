// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core), which no package registry serves.
package org.emvco.threeds.core;

import java.util.HashMap;
import java.util.Map;

public class ConfigParameters {
    private final Map<String, Map<String, String>> groups = new HashMap<>();

    public void addParam(String group, String paramName, String paramValue) {
        Map<String, String> params = groups.get(group);
        if (params == null) {
            params = new HashMap<>();
            groups.put(group, params);
        }
        params.put(paramName, paramValue);
    }

    /**
     * Returns the value of the parameter, or null when it was not added.
     */
    public String getParamValue(String group, String paramName) {
        Map<String, String> params = groups.get(group);
        return params == null ? null : params.get(paramName);
    }
}
