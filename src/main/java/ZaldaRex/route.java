/*
 * Exposes two pipeline services that start and stop a routing activity through GHTRoutingStub.
 * Each service reads one input from the IData pipeline through a cursor, destroys the cursor, then
 * hands the value to the stub. startRouting first parses the routingActivity bytes into a protobuf
 * RoutingActivity. stopRouting passes the id string on unchanged. Caught exceptions are rethrown
 * as ServiceException carrying only the original message.
 */
package ZaldaRex;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;

public final class route {

    static final route _instance = new route();

    static route _newInstance() {
        return new route();
    }

    /**
     * Unchecked cast; passing any object that is not a route throws ClassCastException.
     */
    static route _cast(Object o) {
        return (route) o;
    }

    /**
     * Starts routing as described by the routingActivity input.
     *
     * Input : routingActivity <protobuf>
     *
     * @throws ServiceException
     */
    public static final void startRouting(IData pipeline) throws ServiceException {
        try {
            IDataCursor pipelineCursor = pipeline.getCursor();

            byte[] routingActivityBytes;
            try {
                // @sig input byte[] routingActivity
                routingActivityBytes = (byte[]) IDataUtil.get( pipelineCursor, "routingActivity" );
            } finally {
                // Destroying the cursor in finally releases it even if the lookup or the byte[]
                // cast throws, and it is closed before parsing begins.
                pipelineCursor.destroy();
            }

            // Malformed bytes make parseFrom throw InvalidProtocolBufferException, which is an
            // IOException, so the catch below turns it into a ServiceException.
            com.zaldarex.vie.comms.proxy.wmis.Proxy.RoutingActivity routingActivity =
                    com.zaldarex.vie.comms.proxy.wmis.Proxy.RoutingActivity.parseFrom(routingActivityBytes);

            com.zaldarex.wm.pipeline.GHTRoutingStub.startRouting(routingActivity);

        } catch(IOException e) {
            // Only the message text is kept; the cause and its stack trace are not attached.
            throw new ServiceException(e.getMessage());
        }
    }


    /**
     * Stops a routing
     * Input : id (String)
     *
     * @throws ServiceException
     */
    public static final void stopRouting(IData pipeline) throws ServiceException {
        // This method catches every Exception, not just IOException, so errors raised while
        // stopping the id also reach the caller as ServiceException.
        try {
            IDataCursor pipelineCursor = pipeline.getCursor();

            String id;
            try {
                // @sig input String id
                id = IDataUtil.getString( pipelineCursor, "id" );
            } finally {
                pipelineCursor.destroy();
            }

            // When the id input is absent, getString yields null and that null is passed to the
            // stub as is.
            com.zaldarex.wm.pipeline.GHTRoutingStub.stopRouting(id);

        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

}
