/*
 * Schedules UrlRequests onto a fixed pool of four threads, with one UrlBasicHttpConnection for
 * each request sent. Callers add requests to the front or back of a linked queue. Every add, and
 * every connection that finishes or fails, calls poll, which moves queued requests into
 * connections while fewer than four are active. Cacheable requests are answered from CacheManager
 * without a connection when a cached copy exists, and they wait while a connection for the same
 * URL is running. This object's monitor guards the queue and the connection list; onClose detaches
 * delegates and shuts the pool down.
 */
package com.draviria.web;

import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class WebDispatcher implements UrlConnection.ConnectionDelegate {

    /**
     * Caps both the pool size and the number of connections poll keeps active.
     */
    public static final int K_HTTP_CONNECTION_MAX = 4;

    /**
     * Waiting requests; poll takes from the front but may skip entries, so the order is not
     * strictly first in, first out.
     */
    private LinkedList<UrlRequest> requestQueue = new LinkedList<>();

    /**
     * Connections submitted and not yet reported back; the size of this list, not the pool's
     * state, is what limits poll.
     */
    private ArrayList<UrlBasicHttpConnection> httpConnections = new ArrayList<>(K_HTTP_CONNECTION_MAX);

    private ThreadPoolExecutor httpService = (ThreadPoolExecutor) Executors.newFixedThreadPool(K_HTTP_CONNECTION_MAX);

    public boolean encapsuleHttpInTcp() {
        return true;
    }

    @Override
    public void connectionFailed(UrlConnection con, int statusCode) {
        try {
            LogUtils.w("connection failed %d, %s", statusCode, con);
            synchronized (this) {
                httpConnections.remove(con);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        poll();
    }

    @Override
    public void connectionFinished(UrlConnection con) {
        try {
            synchronized (this) {
                httpConnections.remove(con);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        poll();
    }

    /**
     * Clearing both the connection's delegate and the request's delegate means running connections
     * reach neither this dispatcher nor the caller when they end. shutdownNow interrupts running
     * workers and drops tasks still waiting.
     */
    public synchronized void onClose() {
        for (int i = 0; i < httpConnections.size(); i++) {
            UrlBasicHttpConnection conn = httpConnections.get(i);
            try {
                conn.setDelegate(null);
            } catch (Exception ex) {
            }
            try {
                UrlRequest req = conn.getRequest();
                if (req != null) {
                    req.setDelegate(null);
                }
            } catch (Exception ex) {
            }
        }
        httpConnections.clear();
        try {
            if (httpService != null) {
                httpService.shutdownNow();
            }
            httpService = null;
        } catch (Exception e) {
            LogUtils.w(e, "failed to shutdown the httpservice");
        }
    }

    /**
     * Add a request at the end of the queue and start poll
     *
     * @param request The request to append
     */
    public synchronized void appendRequest(UrlRequest request) {
        try {
            requestQueue.add(request);
        } catch (Exception ex) {
            LogUtils.e(ex, "Failed to appendRequest: " + request);
        }
        poll();
    }

    /**
     * Add requests into the queue and start poll after loop over
     *
     * @param requests The list to append
     */
    public synchronized void appendRequests(List<UrlRequest> requests) {
        int count = 0;
        int i = 0;
        try {
            for (; i < requests.size(); i++) {
                UrlRequest request = requests.get(i);
                // Null entries are skipped and the list keeps its order at the tail; poll runs
                // once after all are added rather than once per item.
                if (request != null) {
                    requestQueue.addLast(request);
                    count++;
                }
            }
        } catch (Exception ex) {
            LogUtils.e(ex, "Failed to appendRequests");
        }

        poll();
    }

    /**
     * insert request in front of the list
     *
     * @param request The request to insert
     */
    public synchronized void insertRequest(UrlRequest request) {
        try {
            // Index 0 places it ahead of every waiting request, so the next free slot goes to it.
            requestQueue.add(0, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        poll();
    }

    public synchronized void insertRequests(List<UrlRequest> requests) {

        try {
            int count = 0;
            // Walking backwards while adding each to the front leaves the requests at the head in
            // their original order; for example, [a, b] on queue [x] gives [a, b, x].
            for (int i = requests.size() - 1; i >= 0; i--) {
                UrlRequest request = requests.get(i);
                if (request != null) {
                    requestQueue.addFirst(request);
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        poll();
    }

    /**
     * Looks only at requests in active connections, using WebUtils.urlEquals. poll calls this
     * while already holding the monitor, which Java's reentrant locking allows.
     */
    public synchronized boolean existInWorker(URL url) {
        try {
            for (int i = 0; i < httpConnections.size(); i++) {
                if (WebUtils.urlEquals(httpConnections.get(i).getRequest().getUrl(), url)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed in existInWorker");
        }
        return false;
    }

    /**
     * Active connections are checked first, then waiting requests.
     */
    public synchronized boolean existInQueue(URL url) {
        try {
            if (existInWorker(url)) {
                return true;
            }
            for (int i = 0; i < requestQueue.size(); i++) {
                if (WebUtils.urlEquals(requestQueue.get(i).getUrl(), url)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed in existQueue");
        }
        return false;
    }

    public boolean removeRequest(UrlRequest r) {
        if (r == null) {
            return false;
        }
        synchronized (this) {
            try {
                // A waiting request is taken off the queue; an active one is only dropped from the
                // connection list, which frees its slot while its thread keeps running.
                if (requestQueue.contains(r)) {
                    requestQueue.remove(r);
                    return true;
                }
                for (int i = 0; i < httpConnections.size(); ++i) {
                    if (httpConnections.get(i).getRequest() == r) {
                        httpConnections.remove(i);
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        poll();
        return false;
    }

    public void poll() {
        synchronized (this) {
            try {

                String sid = "";

                if (!requestQueue.isEmpty()) {
                    int index = 0;
                    // Repeats while a slot is free, requests are waiting and the last scan found
                    // one. index resumes each scan at the position where the last pick was
                    // removed, because entries before it were already skipped.
                    while (httpConnections.size() < WebDispatcher.K_HTTP_CONNECTION_MAX && !requestQueue.isEmpty() && index != -1) {
                        // take the next request in the queue that doesn't
                        // require sid or has a non-nil sid string, skipping
                        // cacheable requests whose url is already loading
                        UrlRequest uhr = null;
                        for (int i = index; i < requestQueue.size(); ++i) {
                            UrlRequest tmp = requestQueue.get(i);
                            if (sid != null || !tmp.isRequireSid()) {

                                // A cacheable request whose URL is already loading stays queued,
                                // so a later poll can answer it from the cache once that load has
                                // saved it.
                                if (tmp.isCacheable() && existInWorker(tmp.getUrl())) {
                                    continue;
                                }
                                uhr = tmp;
                                index = i;
                                requestQueue.remove(i);
                                break;
                            }
                        }

                        if (uhr == null) {
                            // don't have any more request to send or can
                            // send
                            index = -1;
                        } else if (uhr.isCacheable() && uhr.findRequestInCache()) {
                            uhr.fireRequestFinished();
                        } else {
                            submitHttpConnection(uhr);
                        }
                    }
                }
            } catch (Exception ex) {
                LogUtils.w(ex, "error occurred in web cache loop");
            }
        }
    }

    private void submitHttpConnection(UrlRequest request) {
        // Listed before submission so its slot counts at once and the delegate callback finds it
        // to remove.
        UrlBasicHttpConnection connection = new UrlBasicHttpConnection(request, this);
        httpConnections.add(connection);
        httpService.submit(connection);
    }
}
