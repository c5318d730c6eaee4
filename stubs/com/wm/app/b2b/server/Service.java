// Stand-in for webMethods Integration Server: runs the Java service folder:service, the public
// static method service(IData) of class folder, through the registered invoke handler if one is.
package com.wm.app.b2b.server;

import com.wm.data.IData;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

public class Service {

    /** Sees every service call and decides whether the service runs; returns the output pipeline. */
    public interface InvokeHandler {
        IData invoke(String serviceName, IData pipeline, Callable<IData> service) throws Exception;
    }

    private static InvokeHandler invokeHandler;

    public static void registerInvokeHandler(InvokeHandler handler) {
        invokeHandler = handler;
    }

    public static void unregisterInvokeHandler(InvokeHandler handler) {
        if (invokeHandler == handler) {
            invokeHandler = null;
        }
    }

    public static IData doInvoke(String folder, String service, IData pipeline) throws Exception {
        Callable<IData> run = () -> {
            try {
                Class.forName(folder).getMethod(service, IData.class).invoke(null, pipeline);
                return pipeline;
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        };
        InvokeHandler handler = invokeHandler;
        return handler == null ? run.call() : handler.invoke(folder + ":" + service, pipeline, run);
    }
}
