/*
 * Keeps a lazily created string-keyed parameter map that can inherit entries from a parent given
 * by getParent. Typed readers return string, boolean, long or float values, keyed by
 * IParam.getKey().
 */
package com.ixlara.ecat.core.data.domainentities;

import java.util.HashMap;
import java.util.Map;

public class ParamsContainerBase {
    
    protected Map<String, Object> params;

    public interface IParam {

        String getKey();
    }

    protected ParamsContainerBase getParent() {
        return null;
    }

    public final Map<String, Object> getParams() {
        if (params == null) {
            params = new HashMap<>();
        }
        // Parent entries are merged only while the parent holds more entries than this map, and
        // only for absent keys. With own {"x"} and parent {"1"} the sizes are equal, so "1" is not
        // copied.
        if (getParent() != null && getParent().getParams().size() > params.size()) {
            for (Map.Entry<String, Object> e : getParent().getParams().entrySet()) {
                if (!params.containsKey(e.getKey())) {
                    params.put(e.getKey(), e.getValue());
                }
            }
        }
        return params;
    }

    public final void putParam(IParam param, Object value) {
        getParams().put(param.getKey(), value);
    }

    private Object getRawParam(IParam param) {
        return getParams().get(param.getKey());
    }

    public final String getStringParam(IParam param) {
        return (String) getRawParam(param);
    }

    public final boolean getBooleanParam(IParam param) {
        Boolean val = (Boolean) getRawParam(param);
        return val != null ? val : false;
    }

    public final long getLongParam(IParam param) {
        Object val = getRawParam(param);
        val = val != null ? val : 0L;
        // Parsing through a double accepts Integer, Long, Double or numeric strings but truncates:
        // "3.9" gives 3.
        return new Double(String.valueOf(val)).longValue();
    }

    public final float getFloatParam(IParam param) {
        Object val = getRawParam(param);
        val = val != null ? val : 0f;
        return new Double(String.valueOf(val)).floatValue();
    }
}
