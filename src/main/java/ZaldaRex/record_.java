package ZaldaRex;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;

public final class record_ {

    static final record_ _instance = new record_();

    static record_ _newInstance() {
        return new record_();
    }

    static record_ _cast(Object o) {
        return (record_) o;
    }

    /**
     * Hands the pipeline to the recording filter as an event record.
     *
     * @throws ServiceException
     */
    public static final void sendEventRecord(IData pipeline) throws ServiceException {
        com.zaldarex.wm.pipeline.GHTRecordingFilter.sendEventRecord(pipeline);
    }

    /**
     * Starts recording as described by the recordingActivity input.
     *
     * Input : recordingActivity <protobuf>
     *
     * @throws ServiceException
     */
    public static final void startRecording(IData pipeline) throws ServiceException {
        try {
            IDataCursor pipelineCursor = pipeline.getCursor();

            byte[] recordingActivityBytes;
            try {
                // @sig input byte[] recordingActivity
                recordingActivityBytes = (byte[]) IDataUtil.get( pipelineCursor, "recordingActivity" );
            } finally {
                pipelineCursor.destroy();
            }

            com.zaldarex.vie.comms.proxy.wmis.Proxy.RecordingActivity recordingActivity =
                    com.zaldarex.vie.comms.proxy.wmis.Proxy.RecordingActivity.parseFrom(recordingActivityBytes);

            com.zaldarex.wm.pipeline.GHTRecordingFilter.startRecording(recordingActivity);

        } catch(IOException e) {
            throw new ServiceException(e.getMessage());
        }
    }


    /**
     * Stops the recording with the given ID.
     *
     * Input : id (String)
     *
     * @throws ServiceException
     */
    public static final void stopRecording(IData pipeline) throws ServiceException {
        try {
            IDataCursor pipelineCursor = pipeline.getCursor();

            String id;
            try {
                // @sig input String id
                id = IDataUtil.getString( pipelineCursor, "id" );
            } finally {
                pipelineCursor.destroy();
            }

            com.zaldarex.wm.pipeline.GHTRecordingFilter.stopRecording(id);

        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

}
