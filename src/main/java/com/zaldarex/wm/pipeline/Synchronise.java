/*
 * Builds, for each service, the Java class names of the fields in the inputs and outputs that
 * PipelineHandler sees after each successful call. Schemas only grow: a field keeps the class of
 * its latest non-null value, and no field is ever removed. appendSyncDataToPipeline reports the
 * service names, and appendSchemaDataToPipeline reports the whole schema.
 */
package com.zaldarex.wm.pipeline;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Learns from the calls that the PipelineHandler sees which services run, and the Java types of
 * the fields that they take and give.
 */
public class Synchronise {

    /**
     * Maps service name to a document holding an input and an output field document, sorted by
     * service name.
     */
    private static final Map<String, IData> schemas = new ConcurrentSkipListMap<>();

    static void learn(String serviceName, IData input, IData output) {
        // The skeleton with empty input and output documents is made only the first time a service
        // is seen.
        IData schema = schemas.computeIfAbsent(serviceName, name -> {
            IData fields = IDataFactory.create();
            IDataCursor fieldsCursor = fields.getCursor();
            IDataUtil.put(fieldsCursor, "input", IDataFactory.create());
            IDataUtil.put(fieldsCursor, "output", IDataFactory.create());
            fieldsCursor.destroy();
            return fields;
        });
        IDataCursor schemaCursor = schema.getCursor();
        learnFields((IData) IDataUtil.get(schemaCursor, "input"), input);
        learnFields((IData) IDataUtil.get(schemaCursor, "output"), output);
        schemaCursor.destroy();
    }

    /**
     * Synchronized on the class, so concurrent calls do not write the same field document at once.
     * For example, input a="1" and b=new byte[0] gives a=java.lang.String and b=[B.
     */
    private static synchronized void learnFields(IData fields, IData pipeline) {
        IDataCursor fieldsCursor = fields.getCursor(), pipelineCursor = pipeline.getCursor();
        while (pipelineCursor.next()) {
            // Null values are skipped, so a field only ever seen as null is absent from the
            // schema.
            if (pipelineCursor.getValue() != null) {
                IDataUtil.put(fieldsCursor, pipelineCursor.getKey(), pipelineCursor.getValue().getClass().getName());
            }
        }
        fieldsCursor.destroy();
        pipelineCursor.destroy();
    }

    public static void appendSyncDataToPipeline(IData pipeline) {
        IDataCursor pipelineCursor = pipeline.getCursor();
        IDataUtil.put(pipelineCursor, "services", new ArrayList<>(schemas.keySet()));
        pipelineCursor.destroy();
    }

    public static void appendSchemaDataToPipeline(IData pipeline) {
        IData schema = IDataFactory.create();
        IDataCursor schemaCursor = schema.getCursor();
        for (Map.Entry<String, IData> service : schemas.entrySet()) {
            // The stored documents are put in by reference, so later learning also shows in a
            // schema already returned.
            IDataUtil.put(schemaCursor, service.getKey(), service.getValue());
        }
        schemaCursor.destroy();
        IDataCursor pipelineCursor = pipeline.getCursor();
        IDataUtil.put(pipelineCursor, "schema", schema);
        pipelineCursor.destroy();
    }
}
