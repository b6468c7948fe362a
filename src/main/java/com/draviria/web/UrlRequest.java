/*
 * Holds one HTTP request's settings and results: URL, method, multipart post params, cacheable and
 * sid flags, timeouts, an optional save file, and the response bytes and length. start queues it
 * on KiwiManager.webDispatcher at the front or the back. startSync instead runs a connection on
 * the calling thread and returns the same object filled in. The connection writes results back
 * through setResponseSucceed, setData and setDataLength. fireRequestFinished and fireRequestFailed
 * pass them to the delegate, with MainThreadCallback delegates reached off the main thread through
 * ViewUtils.runInHandlerThread. Cacheable responses are read from and saved to CacheManager under
 * the full URL string.
 */
package com.draviria.web;

import android.graphics.Bitmap;
import android.net.Uri;

import com.draviria.cache.CacheManager;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.MainThreadCallback;
import com.draviria.utils.Pair;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class UrlRequest {

    public static final String HttpMethodDelete = "DELETE";
    public static final String HttpMethodGet = "GET";
    public static final String HttpMethodHead = "HEAD";
    public static final String HttpMethodOptions = "OPTIONS";
    public static final String HttpMethodPost = "POST";
    public static final String HttpMethodPut = "PUT";
    public static final String HttpMethodTrace = "TRACE";

    /**
     * Type tags stored beside each post value: the connection writes STRING values as form fields,
     * writes BYTES values as file parts, and leaves CACHE_URL values out of the body.
     */
    public static final int FIELD_STRING = 0;
    public static final int FIELD_CACHE_URL = 1;
    public static final int FIELD_BYTES = 2;

    /**
     * Marker searched for anywhere in the URL text; what follows it, up to the next '&', is
     * URL-encoded JSON that getDBCacheJSON parses.
     */
    private static final String K_QUERY_DB_CACHE = "__db_cache=";

    @CheckForNull
    protected RequestDelegate delegate;

    protected URL url;

    /**
     * Null until the first addPostParam with a non-null key and value, and a non-null map is what
     * makes the connection send a multipart body. Adding an existing key replaces its earlier
     * value.
     */
    protected HashMap<String, Pair<Integer, Object>> postParams;

    protected boolean cacheable = false;

    /**
     * Defaults to true; WebDispatcher.poll checks it when choosing which queued request to send.
     */
    protected boolean requireSid = true;
    protected boolean dispatchable = false;

    protected byte[] data;

    protected String method = HttpMethodGet;

    /**
     * Milliseconds; values of 0 or below leave the connection defaults in place: 45 s to connect,
     * and 60 s or 180 s to read depending on cacheable.
     */
    public int connectTimeout = -1;
    public int readTimeout = -1;

    public UrlRequest() {

    }

    public UrlRequest(@NonNull URL url, boolean cacheable) {
        this.url = url;
        this.cacheable = cacheable;
    }

    public UrlRequest(@NonNull URL url) {
        this(url, false);
    }

    /**
     * When the url contains $__db_cache and need not network, this request can
     * be used.
     *
     * @return The parsed $__db_cache as json object
     */
    public JSONObject getDBCacheJSON() throws ParseDBCacheException {
        JSONObject jobj;
        // A URL without the marker yields an empty object rather than an error.
        if (!isDBCache()) {
            jobj = new JSONObject();
        } else {
            try {
                final int dbindex = getDBCacheIndex();
                final String urlString = url.toString();
                // search '&' after $__db...
                int ampersand = urlString.indexOf('&', dbindex);
                // no '&' after it: the value runs to the end of the url
                if (ampersand == -1) {
                    ampersand = urlString.length();
                }
                // The '&' search starts at the marker, so parameters before it don't matter. For
                // "?a=1&__db_cache=%7B%7D&b=2" the slice is "%7B%7D", which Uri.decode turns into
                // "{}" before parsing.
                jobj = WebUtils.parseJsonObject(Uri.decode(urlString.substring(dbindex + K_QUERY_DB_CACHE.length(), ampersand)));
            } catch (IndexOutOfBoundsException e) {
                // Only index failures while slicing are wrapped in the checked
                // ParseDBCacheException.
                throw new ParseDBCacheException("Index out of bound when try to get json substring", e);
            }
        }
        return jobj;
    }

    public boolean isDBCache() {
        return getDBCacheIndex() > -1;
    }


    /**
     * Position of the marker in the full URL text, or -1 when absent; url must be non-null.
     */
    private int getDBCacheIndex() {
        return url.toString().indexOf(K_QUERY_DB_CACHE);
    }

    /**
     * A non-static inner class, so each instance needs an enclosing UrlRequest, which
     * getDBCacheJSON supplies.
     */
    public class ParseDBCacheException extends Exception {
        public ParseDBCacheException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public boolean isRequireSid() {
        return requireSid;
    }

    public String getRequestMethod() {
        return method;
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    public void setRequireSid(boolean requireSid) {
        this.requireSid = requireSid;
    }

    public void setDelegate(@CheckForNull RequestDelegate delegate) {
        this.delegate = delegate;
    }

    protected File saveFile;

    public File getSaveFile() {
        return saveFile;
    }

    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }

    @CheckForNull
    public RequestDelegate getDelegate() {
        return delegate;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the URL path, so host and query string, including any db-cache JSON, stay
        // out of logs.
        return "UrlRequest{" + "_url=" + (url == null ? null : url.getPath()) + ", _cacheable=" + cacheable + ", _requireSid=" + requireSid
                + ", _delegateRef=" + delegate + '}';
    }

    public interface RequestDelegate {

        /**
         * called when the request finished successfully
         *
         * @param request The request initiates the callback
         */
        void requestFinished(@CheckForNull UrlRequest request);

        /**
         * called when the request failed in the http stack
         *
         * @param request the request initiates the callback
         * @param statusCode the http status code
         */
        void requestFailed(@CheckForNull UrlRequest request, int statusCode);
    }

    /**
     * cancel the request from the processing queue
     */
    public void cancel() {
        // Cleared first, so fireRequestFinished or fireRequestFailed called later on this request
        // finds no delegate to notify.
        setDelegate(null);
        try {
            // removeRequest drops the request from the dispatcher's queue or its active-connection
            // list; it never calls the connection's cancel, so a download already running is not
            // stopped.
            KiwiManager.webDispatcher.removeRequest(this);
        } catch (Exception e) {
            LogUtils.e(e, "Failed to cancel request");
        }
    }

    public void start() {
        start(true);
    }

    public void start(boolean immediate) {
        // immediate puts the request at the head of the dispatcher queue, otherwise at the tail;
        // either way the dispatcher polls at once.
        if (immediate) {
            KiwiManager.webDispatcher.insertRequest(this);
        } else {
            KiwiManager.webDispatcher.appendRequest(this);
        }
    }

    public void addPostParam(@CheckForNull String k, @CheckForNull String v) {
        addPostParam(k, v, FIELD_STRING);
    }

    public void addPostParam(@CheckForNull String k, @CheckForNull Object v, int type) {
        // Null keys or values are dropped silently, so they never create the map and never turn
        // the request into a multipart POST.
        if (k == null || v == null) {
            return;
        }
        if (postParams == null) {
            postParams = new HashMap<>();
        }
        postParams.put(k, new Pair<>(type, v));
    }

    public void setDispatchable(boolean dispatchable) {
        this.dispatchable = dispatchable;
    }

    public boolean isDispatchable() {
        return dispatchable;
    }

    protected long dataLength;

    public long getDataLength() {
        return dataLength;
    }

    public boolean succeed() {
        // True only when bytes are held in memory and the length is positive. After a save-file
        // download, data stays null, so this is false until getData loads the file.
        return (data != null && getDataLength() > 0);
    }

    /**
     * Set by the connection to whether the status was exactly 200, before the body is read.
     */
    boolean responseSucceed = false;

    public boolean isResponseSucceed() {
        return responseSucceed;
    }

    public void setResponseSucceed(boolean responseSucceed) {
        this.responseSucceed = responseSucceed;
    }

    /**
     * start sync working immediately
     *
     * @return sync - so that caller can get the data of this request when start
     * finished
     */
    public UrlRequest startSync() {
        // The connection is built without a ConnectionDelegate, so the dispatcher and its
        // four-slot limit are not involved. It blocks through connect and read, and the results
        // are read from this object afterwards.
        try {
            UrlBasicHttpConnection c = new UrlBasicHttpConnection(this);
            c.run();
        } catch (Exception e) {
            LogUtils.w(e, "startSync error");
        }
        return this;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public void setData(byte[] d) {
        data = d;
        // The length is reset to the array size, or 0 for null.
        setDataLength(data == null ? 0 : data.length);
        if (isDispatchable() && data != null) {
            LangUtils.utf8String(data, "");
        }
        // With a save file, in-memory bytes are also written to it; this includes the 302 Location
        // value the connection stores.
        if (data != null && getSaveFile() != null) {
            IOUtils.writeBytesToFile(getSaveFile(), data);
        }

    }

    public byte[] getData() {
        // Loads a file-backed result into memory on first access and keeps it in data afterwards.
        if (data == null && getSaveFile() != null) {
            data = IOUtils.dataFromFile(getSaveFile());
        }
        return data;
    }

    public void fireRequestFinished() {
        // Caching happens before the delegate is told, so the cached copy exists by the time
        // requestFinished is called or posted.
        saveRequest();

        // Read once into a local, so cancel clearing the field can't null it between the check and
        // the call.
        RequestDelegate delegate = getDelegate();
        if (delegate != null) {
            // Only MainThreadCallback delegates are handed to ViewUtils.runInHandlerThread when
            // fired off the main thread; other delegates are called directly on the firing thread.
            if (!ViewUtils.isMainThread() && delegate instanceof MainThreadCallback) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        delegate.requestFinished(UrlRequest.this);
                    }
                });
            } else {
                delegate.requestFinished(this);
            }
        }
    }

    public void fireRequestFailed(final int statusCode) {
        RequestDelegate delegate = getDelegate();
        if (delegate != null) {
            if (!ViewUtils.isMainThread() && delegate instanceof MainThreadCallback) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        delegate.requestFailed(UrlRequest.this, statusCode);
                    }
                });
            } else {
                delegate.requestFailed(this, statusCode);
            }
        }
    }

    public boolean findRequestInCache() {
        // True on a hit after loading the cached bytes into this request; false when CacheManager
        // returns no file. The URL string is the same key saveRequest stores under.
        boolean ret = true;
        File cacheFile = CacheManager.getManager().cachedFile(getUrl().toString(), true);
        if (cacheFile == null) {
            ret = false;
        } else {
            byte[] data = IOUtils.dataFromFile(cacheFile);
            setData(data);
            setDataLength(data.length);
        }

        return ret;
    }

    private void saveRequest() {
        // Nothing is cached for a zero or negative length, which includes failed reads marked -1.
        if (getDataLength() <= 0) {
            LogUtils.w("null data from %s", getUrl());
        } else {
            // Only cacheable requests held in memory go to CacheManager; file-backed results stay
            // only in their save file.
            if (isCacheable() && getSaveFile() == null) {
                LogUtils.d(" url %s %s", getUrl().toString(), data);
                CacheManager.getManager().saveBytesWithKey(getUrl().toString(), data);
            }
        }
    }

    public Bitmap getBitmap() {
        byte[] d = getData();
        // Goes through getData, so a file-backed result is read from disk first.
        return IOUtils.getBitmap(d, -1, -1);
    }
}
