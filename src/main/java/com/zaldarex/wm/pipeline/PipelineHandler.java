/*
 * Sees every service call once registered. It rejects forbidden services and counts the call in
 * each running stat counter. It then copies the input and runs either the service or a routing
 * stub's target. Next it passes the input and output to that service's recording filters, and
 * finally lets Synchronise learn the field types. All state is static, shared by every instance
 * and thread: handlers per service keyed by id, the forbidden set, and counters by id. Filters and
 * stubs add and remove themselves through addHandler and removeHandlers.
 */
package com.zaldarex.wm.pipeline;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The invoke handler that sees every service call: it keeps each service's pipeline of handlers
 * (recording filters and routing stubs, by id), the forbidden services and the running stat counters.
 */
public class PipelineHandler implements Service.InvokeHandler {

    /**
     * Maps service name to handler id to handler. Skip-list maps keep both levels sorted, so
     * listings come out in name and then id order. A second handler with the same id on a service
     * replaces the first.
     */
    private static final Map<String, Map<String, Object>> pipelines = new ConcurrentSkipListMap<>();
    private static final Set<String> forbiddenServices = new ConcurrentSkipListSet<>();
    /**
     * Maps counter id to service name to call count. Each running counter counts every call that
     * gets past the forbidden check.
     */
    private static final Map<String, Map<String, Integer>> statCounters = new ConcurrentHashMap<>();

    public IData invoke(String serviceName, IData pipeline, Callable<IData> service) throws Exception {
        // Checked first, so a forbidden call is not counted, copied, recorded or learnt, and the
        // service never runs.
        if (forbiddenServices.contains(serviceName)) {
            throw new ServiceException("Service " + serviceName + " is forbidden");
        }
        for (Map<String, Integer> counter : statCounters.values()) {
            counter.merge(serviceName, 1, Integer::sum);
        }
        // A shallow copy taken before the call. Services change the pipeline in place, so
        // recorders would otherwise see the output as input. Nested documents are shared, not
        // copied.
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor(), pipelineCursor = pipeline.getCursor();
        while (pipelineCursor.next()) {
            IDataUtil.put(inputCursor, pipelineCursor.getKey(), pipelineCursor.getValue());
        }
        inputCursor.destroy();
        pipelineCursor.destroy();
        // A service with no handlers gets an empty map, so both loops below do nothing.
        Collection<Object> handlers = pipelines.getOrDefault(serviceName, new TreeMap<>()).values();
        GHTRoutingStub stub = null;
        // With several stubs on one service, the last in id order wins: between "r1" and "r2", r2
        // routes.
        for (Object handler : handlers) {
            if (handler instanceof GHTRoutingStub) {
                stub = (GHTRoutingStub) handler;
            }
        }
        // Exceptions from the service or the stub end invoke here, so nothing is recorded or
        // learnt for a failed call.
        IData output = stub == null ? service.call() : stub.route(pipeline);
        // Recording runs after the call, and a failing record service stops the remaining
        // recorders and the learn step.
        for (Object handler : handlers) {
            if (handler instanceof GHTRecordingFilter) {
                ((GHTRecordingFilter) handler).record(serviceName, input, output);
            }
        }
        Synchronise.learn(serviceName, input, output);
        return output;
    }

    static void addHandler(String serviceName, String id, Object handler) {
        // Creates the service's map on first use.
        pipelines.computeIfAbsent(serviceName, name -> new ConcurrentSkipListMap<>()).put(id, handler);
    }

    /** Takes the handlers of the given type, with the given id or any id if it is null, off every service. */
    static boolean removeHandlers(Class<?> type, String id) {
        boolean removed = false;
        for (Map<String, Object> handlers : pipelines.values()) {
            // The |= makes the result true if any service lost at least one matching handler.
            removed |= handlers.entrySet().removeIf(e -> type.isInstance(e.getValue()) && (id == null || id.equals(e.getKey())));
        }
        // Services left without handlers are dropped, so listAllPipelines does not show them with
        // empty lists.
        pipelines.values().removeIf(Map::isEmpty);
        return removed;
    }

    static Collection<Object> listHandlers() {
        // The set keeps one entry for a filter instance that stands on several services.
        Set<Object> handlers = new LinkedHashSet<>();
        for (Map<String, Object> servicePipeline : pipelines.values()) {
            handlers.addAll(servicePipeline.values());
        }
        return handlers;
    }

    public static void forbidService(String serviceName) {
        forbiddenServices.add(serviceName);
    }

    public static void allowService(String serviceName) {
        forbiddenServices.remove(serviceName);
    }

    public static Collection listForbiddenServices() {
        // A snapshot copy, sorted by name.
        return new ArrayList<>(forbiddenServices);
    }

    public static Collection listServicePipeline(String serviceName) {
        Collection<String> servicePipeline = new ArrayList<>();
        for (Object handler : pipelines.getOrDefault(serviceName, new TreeMap<>()).values()) {
            servicePipeline.add(handler.toString());
        }
        return servicePipeline;
    }

    public static Collection listAllPipelines() {
        Collection<String> pipelineList = new ArrayList<>();
        for (String serviceName : pipelines.keySet()) {
            // Each entry reads like "folder:service [routing r1 to folder:target]".
            pipelineList.add(serviceName + " " + listServicePipeline(serviceName));
        }
        return pipelineList;
    }

    public static Collection listServiceHandlerIds() {
        // An id used on several services appears once, in first-seen order.
        Set<String> handlerIds = new LinkedHashSet<>();
        for (Map<String, Object> handlers : pipelines.values()) {
            handlerIds.addAll(handlers.keySet());
        }
        return handlerIds;
    }

    public static void clearFilters() {
        removeHandlers(GHTRecordingFilter.class, null);
    }

    public static void clearStubs() {
        removeHandlers(GHTRoutingStub.class, null);
    }

    /**
     * Resets handlers, forbidden services and counters, but leaves the schemas learnt by
     * Synchronise.
     */
    public static void clearAll() {
        clearFilters();
        clearStubs();
        forbiddenServices.clear();
        statCounters.clear();
    }

    public static void startStatCounter(String id) {
        // Starting an id that is already running replaces its counter, so counting starts again
        // from zero.
        statCounters.put(id, new ConcurrentSkipListMap<>());
    }

    public static IData stopStatCounter(String id) throws ServiceException {
        // The call to this method's own service was already counted by invoke, so it appears in
        // the result with 1.
        Map<String, Integer> counter = statCounters.remove(id);
        if (counter == null) {
            throw new ServiceException("Stat counter " + id + " is not running");
        }
        IData stats = IDataFactory.create();
        IDataCursor statsCursor = stats.getCursor();
        for (Map.Entry<String, Integer> count : counter.entrySet()) {
            IDataUtil.put(statsCursor, count.getKey(), count.getValue());
        }
        statsCursor.destroy();
        return stats;
    }
}
