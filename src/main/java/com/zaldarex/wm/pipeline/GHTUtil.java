/*
 * Keeps the single PipelineHandler that is registered with and unregistered from the server. It
 * also holds a debug flag that gates console logging, and it reports both flags as status. invoke
 * is how recording filters and routing stubs run other services.
 */
package com.zaldarex.wm.pipeline;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Debug logging, the registration of the PipelineHandler with the server, and the package's status.
 */
public class GHTUtil {

    private static final PipelineHandler handler = new PipelineHandler();
    /**
     * Reflects only this class's own register and unregister calls, not what the server currently
     * holds.
     */
    private static boolean registered;
    private static boolean debug;

    public static void debug(String function, String message) {
        if (debug) {
            System.out.println(function + ": " + message);
        }
    }

    public static void setDebug(boolean debug) {
        GHTUtil.debug = debug;
    }

    /**
     * The pipeline argument is not read.
     */
    public static void registerHandler(IData pipeline) {
        Service.registerInvokeHandler(handler);
        registered = true;
    }

    public static void unregisterHandler(IData pipeline) {
        Service.unregisterInvokeHandler(handler);
        registered = false;
    }

    public static void appendStatusToPipeline(IData pipeline) {
        IDataCursor pipelineCursor = pipeline.getCursor();
        IDataUtil.put(pipelineCursor, "registered", String.valueOf(registered));
        IDataUtil.put(pipelineCursor, "debug", String.valueOf(debug));
        pipelineCursor.destroy();
    }

    /** Runs the service with the full name folder:service on the pipeline. */
    static IData invoke(String serviceName, IData pipeline) throws Exception {
        // With limit 2, "a:b:c" gives folder "a" and service "b:c". A name with no colon has no
        // name[1], so the next line throws ArrayIndexOutOfBoundsException.
        String[] name = serviceName.split(":", 2);
        return Service.doInvoke(name[0], name[1], pipeline);
    }
}
