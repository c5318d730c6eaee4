// Stand-in for webMethods Integration Server: reads and writes a pipeline's fields by name.
package com.wm.data;

public class IDataUtil {

    public static Object get(IDataCursor cursor, String key) {
        return cursor.fields.get(key);
    }

    public static String getString(IDataCursor cursor, String key) {
        return (String) get(cursor, key);
    }

    public static void put(IDataCursor cursor, String key, Object value) {
        cursor.fields.put(key, value);
    }
}
