/*
 * Subclasses perform the transfer, implement cancel and report the outcome through the two fire
 * methods. The delegate may be given at construction, set later with setDelegate, or left null, in
 * which case only the request is told.
 */
package com.draviria.web;

/**
 * One transfer of a UrlRequest. Its end is reported to the request first and then to the
 * connection delegate (the dispatcher, which frees the slot).
 */
public abstract class UrlConnection {

    public interface ConnectionDelegate {

        void connectionFinished(UrlConnection connection);

        void connectionFailed(UrlConnection connection, int statusCode);
    }

    protected UrlRequest request;

    private ConnectionDelegate delegate;

    public UrlConnection(UrlRequest request) {
        // Starts with no delegate; one can be set with setDelegate before the transfer ends.
        this(request, null);
    }

    public UrlConnection(UrlRequest request, ConnectionDelegate delegate) {
        this.request = request;
        this.delegate = delegate;
    }

    public UrlRequest getRequest() {
        return request;
    }

    public void setDelegate(ConnectionDelegate delegate) {
        this.delegate = delegate;
    }

    protected void fireConnectionFinished() {
        try {
            request.fireRequestFinished();
        } finally {
            ConnectionDelegate d = delegate;
            if (d != null) {
                d.connectionFinished(this);
            }
        }
    }

    protected void fireConnectionFailed(int statusCode) {
        try {
            request.fireRequestFailed(statusCode);
        } finally {
            ConnectionDelegate d = delegate;
            if (d != null) {
                d.connectionFailed(this, statusCode);
            }
        }
    }

    public abstract void cancel();
}
