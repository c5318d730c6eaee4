/*
 * Records the calls of chosen services by sending an event record of each one to a record service.
 * startRecording puts one filter instance under the activity's id on every listed service.
 * PipelineHandler then calls record after each call to those services, and stopRecording takes
 * every filter with that id off all services. sendEventRecord sends any pipeline as an event to
 * every running recording.
 */
package com.zaldarex.wm.pipeline;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zaldarex.vie.comms.proxy.wmis.Proxy;

/**
 * Stands on the services of a recording and hands each of their calls to its record service.
 */
public class GHTRecordingFilter {

    private final String id;
    private final String recordService;

    private GHTRecordingFilter(String id, String recordService) {
        this.id = id;
        this.recordService = recordService;
    }

    public static void startRecording(Proxy.RecordingActivity activity) {
        // One instance is shared by all the listed services, so PipelineHandler.listHandlers
        // returns it once and sendEventRecord records each recording once.
        GHTRecordingFilter filter = new GHTRecordingFilter(activity.getId(), activity.getRecordService());
        for (String serviceName : activity.getServiceNameList()) {
            PipelineHandler.addHandler(serviceName, activity.getId(), filter);
        }
    }

    public static void stopRecording(String id) throws ServiceException {
        // Fails only when no service held a filter with this id, so a second stop for the same id
        // throws.
        if (!PipelineHandler.removeHandlers(GHTRecordingFilter.class, id)) {
            throw new ServiceException("Recording " + id + " is not running");
        }
    }

    public static void sendEventRecord(IData pipeline) throws ServiceException {
        try {
            // The event goes in as input, with serviceName and output left null. The first failing
            // record service stops the loop, and its exception is wrapped.
            for (Object handler : PipelineHandler.listHandlers()) {
                if (handler instanceof GHTRecordingFilter) {
                    ((GHTRecordingFilter) handler).record(null, pipeline, null);
                }
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Invokes the record service with an event record of one call. */
    void record(String serviceName, IData input, IData output) throws Exception {
        IData eventRecord = IDataFactory.create();
        IDataCursor eventCursor = eventRecord.getCursor();
        IDataUtil.put(eventCursor, "id", id);
        IDataUtil.put(eventCursor, "serviceName", serviceName);
        IDataUtil.put(eventCursor, "input", input);
        IDataUtil.put(eventCursor, "output", output);
        eventCursor.destroy();
        // The record service runs through Service.doInvoke, so that call passes through
        // PipelineHandler too. It is recorded only if the record service is itself on a recording.
        GHTUtil.invoke(recordService, eventRecord);
    }

    public String toString() {
        return "recording " + id + " to " + recordService;
    }
}
