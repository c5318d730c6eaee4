package com.zaldarex.wm.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Decodes a pipeline whose fields are decorated with metadata: a document holding a value (text)
 * and its type (a Java class with a String constructor) becomes a value of that type.
 */
public class MetaDataDecoratedIDataCoder {

    public static IData decode(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        while (pipelineCursor.next()) {
            if (pipelineCursor.getValue() instanceof IData) {
                IData field = (IData) pipelineCursor.getValue();
                IDataCursor fieldCursor = field.getCursor();
                String value = IDataUtil.getString(fieldCursor, "value");
                String type = IDataUtil.getString(fieldCursor, "type");
                fieldCursor.destroy();
                pipelineCursor.setValue(value == null || type == null ? decode(field)
                        : Class.forName(type).getConstructor(String.class).newInstance(value));
            }
        }
        pipelineCursor.destroy();
        return pipeline;
    }
}
