// Stand-in for webMethods Integration Server: the built-in service pub.flow:tracePipeline.
package pub;

import com.wm.data.IData;

public final class flow {

    /** Writes the pipeline to the server's output. */
    public static void tracePipeline(IData pipeline) {
        System.out.println("tracePipeline: " + pipeline);
    }
}
