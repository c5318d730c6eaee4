/*
 * Groups the admin services for pipeline handling. They allow or forbid services, clear state,
 * switch debug logging, list pipelines, handlers and forbidden services, run another service from
 * encoded input, and return sync, schema and status data. Services that take inputs read them
 * through a cursor and close it. Each then calls PipelineHandler, GHTUtil or Synchronise, and
 * writes any result back under a fixed key. executeService decodes a binary IData, invokes the
 * named service through Service.doInvoke and encodes the output. It reports caught exceptions
 * through its status and exceptionMsg outputs instead of throwing them.
 */
package ZaldaRex;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;

import java.util.Collection;
import java.util.Iterator;

public final class util {

    static final util _instance = new util();

    static util _newInstance() {
        return new util();
    }

    static util _cast(Object o) {
        return (util) o;
    }

    // ---( server methods )---




    public static final void allowService (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(allowService)>> ---
        // @sigtype java 3.5
        // [i] field:0:required serviceName
        IDataCursor pipelineCursor = pipeline.getCursor();
        String serviceName;
        try{
          // The cursor is released before the handler call, so a missing serviceName reaches
          // PipelineHandler as null.
          serviceName = IDataUtil.getString( pipelineCursor, "serviceName" );
        } finally {
          pipelineCursor.destroy();
        }
        com.zaldarex.wm.pipeline.PipelineHandler.allowService(serviceName);
            
        // --- <<IS-END>> ---

                
    }



    /**
     * Takes no inputs and writes no outputs; what gets reset is decided entirely inside
     * PipelineHandler.clearAll.
     */
    public static final void clearAll (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(clearAll)>> ---
        // @sigtype java 3.5
        com.zaldarex.wm.pipeline.PipelineHandler.clearAll();
            
        // --- <<IS-END>> ---

                
    }



    /**
     * Like clearAll, this service ignores the pipeline and only triggers the handler.
     */
    public static final void clearFilters (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(clearFilters)>> ---
        // @sigtype java 3.5
        com.zaldarex.wm.pipeline.PipelineHandler.clearFilters();
            
        // --- <<IS-END>> ---

                
    }



    /**
     * Takes no inputs and writes no outputs; it calls PipelineHandler.clearStubs and returns.
     */
    public static final void clearStubs (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(clearStubs)>> ---
        // @sigtype java 3.5
        com.zaldarex.wm.pipeline.PipelineHandler.clearStubs();
            
        // --- <<IS-END>> ---

                
    }



    public static final void debugLog (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(debugLog)>> ---
        // @sigtype java 3.5
        // [i] field:0:required function
        // [i] field:0:required message
        
        IDataCursor pipelineCursor = pipeline.getCursor();
        try{
          String function = IDataUtil.getString( pipelineCursor, "function" );
          String message = IDataUtil.getString( pipelineCursor, "message" );
          // Both values are passed through unchecked, so absent inputs arrive at GHTUtil.debug as
          // null.
          com.zaldarex.wm.pipeline.GHTUtil.debug(function, message);
        } finally {
          pipelineCursor.destroy();
        }
            
        // --- <<IS-END>> ---

                
    }



    /**
     * Takes no inputs and leaves the pipeline untouched; debugOn below is the same call with true.
     */
    public static final void debugOff (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(debugOff)>> ---
        // @sigtype java 3.5
        com.zaldarex.wm.pipeline.GHTUtil.setDebug(false);
            
        // --- <<IS-END>> ---

                
    }



    public static final void debugOn (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(debugOn)>> ---
        // @sigtype java 3.5
        com.zaldarex.wm.pipeline.GHTUtil.setDebug(true);
            
        // --- <<IS-END>> ---

                
    }



    public static final void dumpState (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(dumpState)>> ---
        // @sigtype java 3.5
        // [i] field:0:required function
        // [i] field:0:required message
        IDataCursor pipelineCursor = pipeline.getCursor();
        try{
          String function = IDataUtil.getString( pipelineCursor, "function" );
          String message = IDataUtil.getString( pipelineCursor, "message" );
          
          // The log output is a header line followed by one tab-indented line per pipeline, built
          // from each entry's toString. Every line is logged under the fixed function name
          // dumpState.
          Collection pipelines = com.zaldarex.wm.pipeline.PipelineHandler.listAllPipelines();
          com.zaldarex.wm.pipeline.GHTUtil.debug("dumpState","PIPELINES:");
        	Iterator itr = pipelines.iterator();
          while ( itr.hasNext() ){
          	com.zaldarex.wm.pipeline.GHTUtil.debug("dumpState","\t" + itr.next().toString());
          }
          
          // The same iterator variable is reused for the handler ids. The ids are joined by string
          // concatenation, so a null id prints as the text null.
          Collection handlerIds = com.zaldarex.wm.pipeline.PipelineHandler.listServiceHandlerIds();
          com.zaldarex.wm.pipeline.GHTUtil.debug("dumpState","HANDLERS IDS:");
        	itr = handlerIds.iterator();
          while ( itr.hasNext() ){
          	com.zaldarex.wm.pipeline.GHTUtil.debug("dumpState","\t" + itr.next());
          }
          
        } finally {
          pipelineCursor.destroy();
        }
            
        // --- <<IS-END>> ---

                
    }



    public static final void forbidService (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(forbidService)>> ---
        // @sigtype java 3.5
        // [i] field:0:required serviceName
        IDataCursor pipelineCursor = pipeline.getCursor();
        String serviceName;
        try{
          serviceName = IDataUtil.getString( pipelineCursor, "serviceName" );
        } finally {
          pipelineCursor.destroy();
        }
        // Mirrors allowService: the name is read, the cursor closed, and a possibly null name
        // passed to the handler.
        com.zaldarex.wm.pipeline.PipelineHandler.forbidService(serviceName);
            
        // --- <<IS-END>> ---

                
    }



    public static final void listAllPipelines (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(listAllPipelines)>> ---
        // @sigtype java 3.5
        // [o] field:1:required pipelineList
        Collection pipelineList = com.zaldarex.wm.pipeline.PipelineHandler.listAllPipelines();
        
        IDataCursor pipelineCursor = pipeline.getCursor();
        try{
          IDataUtil.put(pipelineCursor, "pipelineList", pipelineList);
        } finally {
          pipelineCursor.destroy();
        }	
            
        // --- <<IS-END>> ---

                
    }



    public static final void listForbiddenServices (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(listForbiddenServices)>> ---
        // @sigtype java 3.5
        // [o] field:1:required serviceNames
        Collection serviceNames = 
        		com.zaldarex.wm.pipeline.PipelineHandler
        		.listForbiddenServices();
          
          IDataCursor pipelineCursor = pipeline.getCursor();
      		try{
        		// The returned Collection is put into the pipeline unchanged under serviceNames.
        		IDataUtil.put(pipelineCursor, "serviceNames", serviceNames);
        	} finally {
          	pipelineCursor.destroy();
          }
            
        // --- <<IS-END>> ---

                
    }



    public static final void listServiceHandlerIds (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(listServiceHandlerIds)>> ---
        // @sigtype java 3.5
        // [o] field:1:required handlerIds
        Collection handlerIds = com.zaldarex.wm.pipeline.PipelineHandler.listServiceHandlerIds();
        IDataCursor pipelineCursor = pipeline.getCursor();
        try{
          // The handler ids collection is placed in the pipeline unchanged under handlerIds.
          IDataUtil.put(pipelineCursor, "handlerIds", handlerIds);
        } finally {
          pipelineCursor.destroy();
        }
            
        // --- <<IS-END>> ---

                
    }



    public static final void listServicePipeline (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(listServicePipeline)>> ---
        // @sigtype java 3.5
        // [i] field:0:required serviceName
        // [o] field:1:required servicePipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
        String serviceName;
        try{
          serviceName = IDataUtil.getString( pipelineCursor, "serviceName" );
        } finally {
          pipelineCursor.destroy();
        }
        
        // The input cursor has already been destroyed, so the handler call runs with no cursor
        // held; a new cursor is opened below for the output.
        Collection servicePipeline = com.zaldarex.wm.pipeline.PipelineHandler.listServicePipeline(serviceName);
        // Also prints the collection to standard error on every call.
        System.err.println(servicePipeline);
        
        pipelineCursor = pipeline.getCursor();
        try{
          IDataUtil.put( pipelineCursor, "servicePipeline", servicePipeline );
        } finally {
          pipelineCursor.destroy(); 
        }
            
        // --- <<IS-END>> ---

                
    }



    public static final void executeService (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(executeService)>> ---
        // @sigtype java 3.5
        // [i] field:0:required interfaceName
        // [i] field:0:required serviceName
        // [i] field:0:required decodeUsingMetadata
        // [i] field:0:required sourceMsg
        // [o] field:0:required status
        // [o] field:0:required targetMsg
        // [o] field:0:required exceptionMsg  
          
        String status = "true";
        // Outputs start as status true with a null targetMsg and exceptionMsg. The finally block
        // writes whatever these hold at exit, so every path, including the early return, sets all
        // three keys.
        byte[] targetMsg = null;
        String exceptionMsg = null;
          
        try {
          // Get input parameters
          IDataCursor pipelineCursor = pipeline.getCursor();
          String interfaceName = IDataUtil.getString( pipelineCursor, "interfaceName" );
          String serviceName = IDataUtil.getString( pipelineCursor, "serviceName" );
          // parseBoolean gives true only for the text true, in any letter case; an absent or other
          // value gives false. For example, Yes gives false.
          boolean decodeUsingMetadata = Boolean.parseBoolean( IDataUtil.getString( pipelineCursor, "decodeUsingMetadata" ) );
          byte[] sourceMsg = (byte[]) IDataUtil.get( pipelineCursor, "sourceMsg" );
          pipelineCursor.destroy();
      
          // These ServiceExceptions are caught by the outer catch. The caller therefore sees
          // status false and the exception's toString in exceptionMsg rather than a thrown error.
          if (null == interfaceName) {
            throw new ServiceException("[ISS.0086.9018] 'interfaceName' is a required input");
          }
          if(null == serviceName) {
            throw new ServiceException("[ISS.0086.9018] 'serviceName' is a required input");
          }
      
          // Build input pipeline
          IData input = IDataFactory.create();
          IDataBinCoder iDataCoder = new IDataBinCoder();
          // A null or zero-length sourceMsg leaves input as the new empty IData, so the target
          // service is invoked with no inputs.
          if (sourceMsg != null && sourceMsg.length > 0) {
            try {
              input = iDataCoder.decodeFromBytes(sourceMsg);
              if (decodeUsingMetadata) {
                // The metadata step runs only after the binary decode succeeds, and it replaces
                // the decoded IData with its own result.
                input = com.zaldarex.wm.common.MetaDataDecoratedIDataCoder.decode(input);
              }
            } catch (Exception e) {
              status = "false";
              exceptionMsg = "Unable to build input pipeline, please ensure that the latest version of the " +
                             "Green Hat components are installed on the server. Details: " + e.toString();
              // A decode failure sets status false and returns early with targetMsg still null.
              // The finally block still writes the outputs, and the service is never invoked.
              return;
            }
          }
      
          // Invoke service
          IData svcOutput = Service.doInvoke(interfaceName, serviceName, input);
      
          // Convert service output
          targetMsg = iDataCoder.encodeToBytes(svcOutput);
      
        } catch (Exception e) {
          // Failures inside the invoked service or during encoding end up here. exceptionMsg gets
          // the exception's class and message through toString, and targetMsg stays null because
          // it is assigned only after encoding succeeds.
          status = "false";
          exceptionMsg = e.toString();
        } finally {
          // Send output parameters
          IDataCursor pipelineCursor = pipeline.getCursor();
          IDataUtil.put( pipelineCursor, "status", status );
          IDataUtil.put( pipelineCursor, "targetMsg", targetMsg );
          IDataUtil.put( pipelineCursor, "exceptionMsg", exceptionMsg );
          pipelineCursor.destroy();
        }
            
        // --- <<IS-END>> ---

                
    }



    /**
     * The whole pipeline is handed to Synchronise, so the sync outputs are set there rather than
     * in this method.
     */
    public static final void getSyncData (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(getSyncData)>> ---
        // @sigtype java 3.5
        com.zaldarex.wm.pipeline.Synchronise.appendSyncDataToPipeline(pipeline);
            
        // --- <<IS-END>> ---

                
    }



    /**
     * The whole pipeline is handed to Synchronise, so the schema outputs are set there rather than
     * in this method.
     */
    public static final void getSchema (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(getSchema)>> ---
        // @sigtype java 3.5
        com.zaldarex.wm.pipeline.Synchronise.appendSchemaDataToPipeline(pipeline);
            
        // --- <<IS-END>> ---

                
    }



    /**
     * Status output keys are chosen inside GHTUtil, which receives the caller's pipeline directly.
     */
    public static final void getGHStatus (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(getGHStatus)>> ---
        // @sigtype java 3.5
        com.zaldarex.wm.pipeline.GHTUtil.appendStatusToPipeline(pipeline);
            
        // --- <<IS-END>> ---

                
    }



    /**
     * The whole pipeline is passed on, so GHTUtil decides which inputs are read and which outputs
     * are set; unregisterHandler below works the same way.
     */
    public static final void registerHandler (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(registerHandler)>> ---
        // @sigtype java 3.5
        com.zaldarex.wm.pipeline.GHTUtil.registerHandler(pipeline);	
            
        // --- <<IS-END>> ---

                
    }



    public static final void unregisterHandler (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(unregisterHandler)>> ---
        // @sigtype java 3.5
        com.zaldarex.wm.pipeline.GHTUtil.unregisterHandler(pipeline);	
            
        // --- <<IS-END>> ---

                
    }
}
