// Stand-in for webMethods Integration Server: makes empty pipelines.
package com.wm.data;

import java.util.LinkedHashMap;

public class IDataFactory {

    public static IData create() {
        return new Document();
    }

    static class Document extends LinkedHashMap<String, Object> implements IData {

        public IDataCursor getCursor() {
            return new IDataCursor(this);
        }
    }
}
