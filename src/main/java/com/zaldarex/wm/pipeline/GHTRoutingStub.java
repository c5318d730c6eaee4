/*
 * Sends one service's calls to another service. startRouting puts a stub under the activity's id
 * on the named service, and PipelineHandler runs route in place of that service while the stub is
 * there. stopRouting removes stubs with that id from every service.
 */
package com.zaldarex.wm.pipeline;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.zaldarex.vie.comms.proxy.wmis.Proxy;

/**
 * Stands on a service and runs the routing's target service in its place.
 */
public class GHTRoutingStub {

    private final String id;
    private final String targetService;

    private GHTRoutingStub(String id, String targetService) {
        this.id = id;
        this.targetService = targetService;
    }

    public static void startRouting(Proxy.RoutingActivity activity) {
        PipelineHandler.addHandler(activity.getServiceName(), activity.getId(),
                new GHTRoutingStub(activity.getId(), activity.getTargetService()));
    }

    public static void stopRouting(String id) throws ServiceException {
        // Throws when no service held a stub with this id.
        if (!PipelineHandler.removeHandlers(GHTRoutingStub.class, id)) {
            throw new ServiceException("Routing " + id + " is not running");
        }
    }

    IData route(IData pipeline) throws Exception {
        // The target gets the caller's own pipeline, so the caller sees its changes, and the
        // routed service never runs.
        return GHTUtil.invoke(targetService, pipeline);
    }

    public String toString() {
        return "routing " + id + " to " + targetService;
    }
}
