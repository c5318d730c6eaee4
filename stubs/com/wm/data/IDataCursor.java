// Stand-in for webMethods Integration Server: walks the fields of an IData in order.
package com.wm.data;

import java.util.Iterator;
import java.util.Map;

public class IDataCursor {

    final Map<String, Object> fields;
    private Iterator<Map.Entry<String, Object>> iterator;
    private Map.Entry<String, Object> field;

    IDataCursor(Map<String, Object> fields) {
        this.fields = fields;
    }

    public boolean next() {
        if (iterator == null) {
            iterator = fields.entrySet().iterator();
        }
        field = iterator.hasNext() ? iterator.next() : null;
        return field != null;
    }

    public String getKey() {
        return field.getKey();
    }

    public Object getValue() {
        return field.getValue();
    }

    public void setValue(Object value) {
        field.setValue(value);
    }

    /**
     * Does nothing in this stub, unlike webMethods, where destroy releases the cursor.
     */
    public void destroy() {
    }
}
