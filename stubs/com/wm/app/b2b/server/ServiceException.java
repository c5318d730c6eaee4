// Stand-in for webMethods Integration Server: the error a service fails with.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
