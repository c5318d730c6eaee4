/*
 * Starts and stops statistics counters identified by an id read from the pipeline; PipelineHandler
 * does the counting. stopStatCounter writes the IData it gets back for that id into the pipeline
 * under stats, so one id links the two calls.
 */
package ZaldaRex;

import com.zaldarex.wm.pipeline.PipelineHandler;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class stats {

    static final stats _instance = new stats();

    static stats _newInstance() {
        return new stats();
    }

    static stats _cast(Object o) {
        return (stats) o;
    }

    /**
     * Starts a stat counter (by ID)
     *
     * Input : id<String>
     *
     * @throws ServiceException
     */
    public static final void startStatCounter(IData pipeline) throws ServiceException {
        IDataCursor pipelineCursor = pipeline.getCursor();
        // The cursor stays open for the whole call, including the handler call, and the finally
        // block destroys it on success or failure.
        try {
            // @sig in id<String>
            String id = IDataUtil.getString(pipelineCursor, "id");

            PipelineHandler.startStatCounter(id);

        } catch(Throwable e) {
            // Catching Throwable wraps Errors and runtime exceptions too, and the exception is
            // passed as the cause, so its stack trace is kept.
            throw new ServiceException(e);
        } finally {
            pipelineCursor.destroy();
        }
    }

    /**
     * Stops a stat counter (by ID) and returns stats
     *
     * Input : id<String>
     *
     * @out stats<IData>
     *
     * @throws ServiceException
     */
    public static final void stopStatCounter(IData pipeline) throws ServiceException {
        IDataCursor pipelineCursor = pipeline.getCursor();
        try {
            String id = IDataUtil.getString(pipelineCursor, "id");

            IData stats = PipelineHandler.stopStatCounter(id);

            // IDataUtil.put replaces any existing stats entry in the pipeline instead of adding a
            // second one.
            IDataUtil.put(pipelineCursor, "stats", stats);

        } catch(Throwable e) {
            throw new ServiceException(e);
        } finally {
            pipelineCursor.destroy();
        }
    }
}
