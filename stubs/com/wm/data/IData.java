// Stand-in for webMethods Integration Server: a pipeline, an ordered document of fields.
package com.wm.data;

public interface IData {

    IDataCursor getCursor();
}
