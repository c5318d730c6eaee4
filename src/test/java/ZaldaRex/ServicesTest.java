/*
 * Runs the package's services end to end through Service.doInvoke. echo, target and record are
 * small services for the handler to route to and record into. Handler state is static, so each
 * test starts by registering the handler, clearing all state, turning debug off and emptying
 * records.
 */
package ZaldaRex;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;
import com.zaldarex.vie.comms.proxy.wmis.Proxy;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Calls the package's services through the stand-in server, with the handler registered as at start. */
public class ServicesTest {

    static final String ECHO = "ZaldaRex.ServicesTest:echo";
    /**
     * Each pipeline that the record service receives, in order, so tests can compare the event
     * records.
     */
    static final List<IData> records = new ArrayList<>();

    /**
     * Changes the given pipeline in place, so the same object comes back as output with ran=yes.
     */
    public static void echo(IData pipeline) {
        IDataUtil.put(pipeline.getCursor(), "ran", "yes");
    }

    public static void target(IData pipeline) {
        IDataUtil.put(pipeline.getCursor(), "routed", "yes");
    }

    public static void record(IData pipeline) {
        records.add(pipeline);
    }

    /**
     * Takes alternating names and values, as in doc("a", "1").
     */
    static IData doc(Object... fields) {
        IData pipeline = IDataFactory.create();
        for (int i = 0; i < fields.length; i += 2) {
            IDataUtil.put(pipeline.getCursor(), (String) fields[i], fields[i + 1]);
        }
        return pipeline;
    }

    static IData call(String service, Object... fields) throws Exception {
        String[] name = service.split(":");
        return Service.doInvoke(name[0], name[1], doc(fields));
    }

    static Object get(IData pipeline, String key) {
        return IDataUtil.get(pipeline.getCursor(), key);
    }

    /**
     * Passes when the call throws a ServiceException whose message contains the given name.
     */
    static void fails(String name, String service, Object... fields) {
        assertTrue(assertThrows(ServiceException.class, () -> call(service, fields)).getMessage().contains(name));
    }

    /**
     * Bytes of a recording activity that records only ECHO into this class's record service.
     */
    static byte[] recording(String id) {
        return Proxy.RecordingActivity.newBuilder().setId(id).addServiceName(ECHO)
                .setRecordService("ZaldaRex.ServicesTest:record").build().toByteArray();
    }

    static byte[] routing(String id) {
        return Proxy.RoutingActivity.newBuilder().setId(id).setServiceName(ECHO)
                .setTargetService("ZaldaRex.ServicesTest:target").build().toByteArray();
    }

    /**
     * Runs registerHandler first, so the later calls pass through the handler.
     */
    @BeforeEach
    void start() throws Exception {
        call("ZaldaRex.util:registerHandler");
        call("ZaldaRex.util:clearAll");
        call("ZaldaRex.util:debugOff");
        records.clear();
    }

    @Test
    void registerAndStatus() throws Exception {
        assertEquals("{registered=true, debug=false}", call("ZaldaRex.util:getGHStatus").toString());
        call("ZaldaRex.util:forbidService", "serviceName", ECHO);
        call("ZaldaRex.util:unregisterHandler");
        assertEquals("false", get(call("ZaldaRex.util:getGHStatus"), "registered"));
        // With the handler unregistered, the forbidden ECHO runs, since nothing checks the
        // forbidden set.
        assertEquals("yes", get(call(ECHO), "ran"));
        call("ZaldaRex.util:registerHandler");
        // Re-registering brings the still-forbidden entry back into force.
        fails(ECHO, ECHO);
    }

    @Test
    void debugLogAndDumpState() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream system = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            call("ZaldaRex.util:debugOn");
            call("ZaldaRex.util:debugLog", "function", "f", "message", "on");
            call("ZaldaRex.route:startRouting", "routingActivity", routing("r1"));
            call("ZaldaRex.util:dumpState");
            call("ZaldaRex.util:debugOff");
            call("ZaldaRex.util:debugLog", "function", "f", "message", "off");
        } finally {
            System.setOut(system);
        }
        // Only the first debugLog line appears because debugOff runs before the second. The
        // dumpState lines show the pipelines and then the handler ids.
        assertEquals(String.format("f: on%ndumpState: PIPELINES:%ndumpState: \t" + ECHO
                + " [routing r1 to ZaldaRex.ServicesTest:target]%ndumpState: HANDLERS IDS:%ndumpState: \tr1%n"), out.toString());
    }

    @Test
    void forbidAndAllow() throws Exception {
        call("ZaldaRex.util:forbidService", "serviceName", ECHO);
        assertEquals("{serviceNames=[" + ECHO + "]}", call("ZaldaRex.util:listForbiddenServices").toString());
        IData pipeline = IDataFactory.create();
        assertThrows(ServiceException.class, () -> Service.doInvoke("ZaldaRex.ServicesTest", "echo", pipeline));
        // The pipeline is still empty, which shows that echo never ran on it.
        assertEquals("{}", pipeline.toString());
        call("ZaldaRex.util:allowService", "serviceName", ECHO);
        assertEquals("yes", get(call(ECHO), "ran"));
        assertEquals("{serviceNames=[]}", call("ZaldaRex.util:listForbiddenServices").toString());
    }

    @Test
    void recording() throws Exception {
        call("ZaldaRex.record_:startRecording", "recordingActivity", recording("rec1"));
        call(ECHO, "a", "1");
        // The input shows {a=1} because it was copied before echo added ran=yes to the pipeline.
        assertEquals("[{id=rec1, serviceName=" + ECHO + ", input={a=1}, output={a=1, ran=yes}}]", records.toString());
        call("ZaldaRex.record_:sendEventRecord", "event", "e1");
        // sendEventRecord sends its whole call pipeline as the event, with no service name or
        // output.
        assertEquals("{id=rec1, serviceName=null, input={event=e1}, output=null}", records.get(1).toString());
        call("ZaldaRex.record_:stopRecording", "id", "rec1");
        call(ECHO);
        // Still two records after stopping, so the ECHO call above was not recorded.
        assertEquals(2, records.size());
        fails("rec1", "ZaldaRex.record_:stopRecording", "id", "rec1");
        // Bytes that do not parse as an activity make the start fail.
        assertThrows(ServiceException.class, () -> call("ZaldaRex.record_:startRecording", "recordingActivity", new byte[] {-1}));
    }

    @Test
    void routing() throws Exception {
        call("ZaldaRex.route:startRouting", "routingActivity", routing("r1"));
        // Only routed=yes comes back, because the stub ran target in place of echo.
        assertEquals("{routed=yes}", call(ECHO).toString());
        call("ZaldaRex.route:stopRouting", "id", "r1");
        assertEquals("{ran=yes}", call(ECHO).toString());
        fails("r1", "ZaldaRex.route:stopRouting", "id", "r1");
        assertThrows(ServiceException.class, () -> call("ZaldaRex.route:startRouting", "routingActivity", new byte[] {-1}));
    }

    @Test
    void listingsAndClearing() throws Exception {
        call("ZaldaRex.record_:startRecording", "recordingActivity", recording("rec1"));
        call("ZaldaRex.route:startRouting", "routingActivity", routing("r1"));
        // The stub comes first because ids sort as text: "r1" is before "rec1", since '1' sorts
        // before 'e'.
        assertEquals("[routing r1 to ZaldaRex.ServicesTest:target, recording rec1 to ZaldaRex.ServicesTest:record]",
                get(call("ZaldaRex.util:listServicePipeline", "serviceName", ECHO), "servicePipeline").toString());
        call("ZaldaRex.util:clearFilters");
        assertEquals("{handlerIds=[r1]}", call("ZaldaRex.util:listServiceHandlerIds").toString());
        call("ZaldaRex.util:clearStubs");
        // With both handlers cleared, the service drops out of the pipeline list.
        assertEquals("{pipelineList=[]}", call("ZaldaRex.util:listAllPipelines").toString());
        call("ZaldaRex.util:forbidService", "serviceName", ECHO);
        call("ZaldaRex.stats:startStatCounter", "id", "s1");
        call("ZaldaRex.util:clearAll");
        // clearAll has lifted the forbid, and the stop below fails because it also dropped counter
        // s1.
        assertEquals("yes", get(call(ECHO), "ran"));
        fails("s1", "ZaldaRex.stats:stopStatCounter", "id", "s1");
    }

    @Test
    void statCounter() throws Exception {
        call("ZaldaRex.stats:startStatCounter", "id", "s1");
        call(ECHO);
        call(ECHO);
        // ECHO counts 2, and stopStatCounter counts 1 because its own call is counted before the
        // counter is removed. The startStatCounter call is not counted, since the counter did not
        // yet exist when it passed the handler.
        assertEquals("{id=s1, stats={" + ECHO + "=2, ZaldaRex.stats:stopStatCounter=1}}",
                call("ZaldaRex.stats:stopStatCounter", "id", "s1").toString());
    }

    @Test
    void executeService() throws Exception {
        // n is wrapped with a value and a type, and b sits one document deeper to check nested
        // decoding.
        IData input = doc("n", doc("value", "5", "type", "java.lang.Integer"),
                "doc", doc("b", doc("value", "true", "type", "java.lang.Boolean")));
        IDataBinCoder coder = new IDataBinCoder();
        IData result = call("ZaldaRex.util:executeService", "interfaceName", "ZaldaRex.ServicesTest", "serviceName", "echo",
                "decodeUsingMetadata", "true", "sourceMsg", coder.encodeToBytes(input));
        // On failure the assertion message shows exceptionMsg.
        assertEquals("true", get(result, "status"), (String) get(result, "exceptionMsg"));
        IData output = coder.decodeFromBytes((byte[]) get(result, "targetMsg"));
        assertEquals("{n=5, doc={b=true}, ran=yes}", output.toString());
        assertEquals(Integer.class, get(output, "n").getClass());
        result = call("ZaldaRex.util:executeService", "interfaceName", "ZaldaRex.ServicesTest", "serviceName", "echo",
                "decodeUsingMetadata", "false", "sourceMsg", coder.encodeToBytes(input));
        // Without metadata decoding, n stays a document with its value and type fields.
        assertTrue(get(coder.decodeFromBytes((byte[]) get(result, "targetMsg")), "n") instanceof IData);
    }

    @Test
    void executeServiceFailures() throws Exception {
        byte[] unknownType = new IDataBinCoder().encodeToBytes(doc("n", doc("value", "5", "type", "no.Type")));
        // The cases are: no interfaceName, bytes that are not an encoded pipeline, an unknown type
        // class, and a method that does not exist. Each must report status false with a message
        // rather than throw.
        Object[][] inputs = {
                {"serviceName", "echo"},
                {"interfaceName", "ZaldaRex.ServicesTest", "serviceName", "echo", "sourceMsg", new byte[] {1, 2}},
                {"interfaceName", "ZaldaRex.ServicesTest", "serviceName", "echo", "decodeUsingMetadata", "true", "sourceMsg", unknownType},
                {"interfaceName", "ZaldaRex.ServicesTest", "serviceName", "missing"}};
        for (Object[] fields : inputs) {
            IData result = call("ZaldaRex.util:executeService", fields);
            assertEquals("false", get(result, "status"));
            assertNotNull(get(result, "exceptionMsg"));
        }
    }

    @Test
    void syncDataAndSchema() throws Exception {
        call(ECHO, "a", "1", "b", new byte[0]);
        assertTrue(((List<?>) get(call("ZaldaRex.util:getSyncData"), "services")).contains(ECHO));
        Object schema = get((IData) get(call("ZaldaRex.util:getSchema"), "schema"), ECHO);
        // byte[] appears as [B, its Java class name. The output also lists ran, which echo added.
        assertEquals("{input={a=java.lang.String, b=[B}, output={a=java.lang.String, b=[B, ran=java.lang.String}}", schema.toString());
    }
}
