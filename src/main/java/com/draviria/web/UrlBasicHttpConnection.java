/*
 * Runs one UrlRequest over HttpURLConnection on whichever thread calls run: a dispatcher pool
 * thread, or the caller of startSync. It sends a multipart POST when the request has post params
 * and a plain connection otherwise, after applying headers, basic auth and timeouts. The body is
 * then read into memory, or streamed to a temp file that is renamed onto the request's save file.
 * Outcomes go out through the inherited fireConnectionFinished and fireConnectionFailed: -1 for
 * any thrown error, -2 for a failed or cancelled body read, otherwise the HTTP status. cancel only
 * sets a volatile flag that the read loops check between chunks.
 */
package com.draviria.web;

import cn.teltelix.calendar.R;

import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSessionManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.Pair;
import com.draviria.utils.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class UrlBasicHttpConnection extends UrlConnection implements Runnable {

    /**
     * Written by cancel from another thread and read in the copy loops, so volatile makes the
     * change visible without locking. Once it is set, the loop stops and the response is reported
     * as failure -2.
     */
    private volatile boolean cancel = false;

    public UrlBasicHttpConnection(UrlRequest request) {
        super(request);
    }

    public UrlBasicHttpConnection(UrlRequest request, ConnectionDelegate delegate) {
        super(request, delegate);
    }

    @Override
    public void run() {
        // The 1 KB read buffer is borrowed from LangUtils and returned in the outer finally, so
        // every exit path releases it, including the early 401 return.
        byte[] buf = LangUtils.acquireBytes(1024);
        HttpURLConnection con = null;
        try {
            InputStream inputStream = null;

            long dataLength = 0;
            URL url = request.getUrl();

            String boundary = null;
            // Any post params select a multipart body. The boundary made here must be the same one
            // later passed to the MultiPartFormOutputStream writer.
            if (request.postParams != null) {
                con = (HttpURLConnection) MultiPartFormOutputStream.createConnection(url);
                boundary = MultiPartFormOutputStream.createBoundary();
                con.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Cache-Control", "no-cache");
            } else {
                con = (HttpURLConnection) url.openConnection();
            }

            WebUtils.addHeaders(con);
            // A request that has post params but still has the default GET method is sent as POST,
            // because a multipart body can't go with GET; any other method is kept as set.
            if (request.postParams != null && request.getRequestMethod().equals(UrlRequest.HttpMethodGet)) {
                con.setRequestMethod(UrlRequest.HttpMethodPost);
            } else {
                con.setRequestMethod(request.getRequestMethod());
            }
            con.setRequestProperty("Accept-Encoding", "gzip");
            // Basic credentials come from the http_basic_auth setting, and only a set one is sent.
            String authString = KiwiManager.getApplicationContext().getString(R.string.http_basic_auth);
            if (LangUtils.isNotEmpty(authString)) {
                con.setRequestProperty("Authorization", "Basic " + IOUtils.Base64.encode(authString.getBytes()));
            }
            // Timeouts are in milliseconds, and a positive value on the request wins. Otherwise
            // connect gets 45 s, and read gets 60 s when not cacheable or 180 s when cacheable;
            // for example, readTimeout -1 with cacheable true gives 180000.
            con.setConnectTimeout(request.connectTimeout > 0 ? request.connectTimeout : 45 * 1000);
            if (request.readTimeout > 0) {
                con.setReadTimeout(request.readTimeout);
            } else if (!request.isCacheable()) {
                con.setReadTimeout(60 * 1000);
            } else {
                con.setReadTimeout(3 * 60 * 1000);
            }
            int statusCode;
            try {
                // Without post params only connect is needed. With them, opening the output stream
                // starts the request, and fields are written in HashMap iteration order, which
                // need not match the order they were added.
                if (request.postParams == null) {
                    con.connect();
                } else {
                    MultiPartFormOutputStream out = new MultiPartFormOutputStream(con.getOutputStream(), boundary);
                    for (Map.Entry<String, Pair<Integer, Object>> entry : request.postParams.entrySet()) {
                        if (entry.getKey() != null) {
                            Pair<Integer, Object> value = entry.getValue();
                            // FIELD_STRING values become form fields and FIELD_BYTES values become
                            // file parts written through writeFile; FIELD_CACHE_URL entries and
                            // unknown tags add nothing to the body.
                            if (value.first == UrlRequest.FIELD_STRING) {
                                out.writeField(entry.getKey(), (String) value.second);
                            } else if (value.first == UrlRequest.FIELD_CACHE_URL) {
                                // cache-url fields are not written to the body
                            } else if (value.first == UrlRequest.FIELD_BYTES) {
                                out.writeFile(entry.getKey(), "binary", entry.getKey(), (byte[]) value.second);
                            }
                        }
                    }
                    // Closed before asking for the response code, so the whole body is sent first.
                    out.close();
                }
                statusCode = con.getResponseCode();
            } catch (Exception ex) {
                LogUtils.w(ex, "check http connect failed! Maybe due to network message =  %s", ex.getMessage());
                // A failure whose message contains this text is reported as status 401 and returns
                // early without switching the session offline; the outer finally still disconnects
                // and releases the buffer.
                if (LangUtils.isNotEmpty(ex.getMessage())
                        && ex.getMessage().contains("No authentication challenges")) {
                    fireConnectionFailed(401);
                    return;
                }
                // Any other connect or write failure puts the session in offline mode and
                // rethrows, so the outer catch reports -1.
                KiwiManager.sessionManager.setMode(KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOffline);
                throw ex;
            }
            LogUtils.d("status code %d", statusCode);
            // Recorded before the body is read, so a 200 whose body read then fails still counts
            // as a succeeded response while its data length is set to -1.
            request.setResponseSucceed(statusCode == HttpURLConnection.HTTP_OK);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                boolean succ = false;
                File saveFile = request.getSaveFile();
                // With no save file, the body is collected in memory and handed over through
                // setData.
                if (saveFile == null) {
                    ByteArrayOutputStream output = null;
                    try {
                        inputStream = WebUtils.getInputStream(con);
                        // A known content length sizes the buffer up front; -1 means unknown and
                        // starts at 1024 bytes, and the stream grows as needed.
                        output = new ByteArrayOutputStream(con.getContentLength() == -1 ? 1024 : con.getContentLength());
                        int len;
                        while (!cancel && (len = inputStream.read(buf)) != -1) {
                            dataLength += len;
                            output.write(buf, 0, len);
                        }
                        // A loop ended by cancel leaves succ false, so a partial body is never
                        // handed over.
                        if (!cancel) {
                            succ = true;
                        }
                    } catch (Exception ex) {
                        LogUtils.w(ex, "Failed to get data from %s", url);
                    } finally {
                        IOUtils.close(inputStream);
                        IOUtils.close(output);
                    }
                    if (succ) {
                        // setData sets the length from the array, which equals the byte count the
                        // loop has just totalled.
                        request.setData(output.toByteArray());
                        request.setDataLength(dataLength);

                        String u = request.getUrl().toString();
                        LogUtils.d("uuuuuu  %s", u);
                        fireConnectionFinished();
                    } else {
                        request.setDataLength(-1);
                        fireConnectionFailed(-2);
                    }
                } else {
                    // Streaming into a ".tmp" sibling and renaming only after a complete read
                    // keeps a partial download from replacing an existing save file.
                    File tmpFile = new File(saveFile.getAbsolutePath() + ".tmp");
                    IOUtils.mkdirs(tmpFile);
                    FileOutputStream output = null;
                    try {
                        inputStream = WebUtils.getInputStream(con);
                        output = new FileOutputStream(tmpFile);

                        int len;
                        while (!cancel && (len = inputStream.read(buf)) != -1) {
                            dataLength += len;
                            output.write(buf, 0, len);
                        }
                        if (!cancel) {
                            // The old file is deleted before the rename, and succ is whatever
                            // renameTo returns, so a failed rename is also reported as -2.
                            IOUtils.deleteFile(saveFile);
                            succ = tmpFile.renameTo(saveFile);
                        }
                    } catch (Exception ex) {
                        LogUtils.e(ex, "Failed to save to file %s", saveFile);
                    } finally {
                        IOUtils.close(inputStream);
                        IOUtils.close(output);
                        // Runs on every path: after a successful rename nothing is left under the
                        // temp name; otherwise this discards the partial download.
                        IOUtils.deleteFile(tmpFile);
                    }
                    if (succ) {
                        // The length comes from the saved file, and the bytes stay on disk until
                        // getData loads them.
                        request.setDataLength(saveFile.length());
                        fireConnectionFinished();
                    } else {
                        request.setDataLength(-1);
                        fireConnectionFailed(-2);
                    }
                }
            } else if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // For a 302 the Location header is stored as the request's UTF-8 data, so a
                // delegate can read the target after the failure callback with status 302; setData
                // also writes it to the save file when one is set.
                String redirectUrl = con.getHeaderField("Location");
                LogUtils.w("302 error %s", redirectUrl);
                request.setData(redirectUrl.getBytes("utf-8"));
                fireConnectionFailed(statusCode);
            } else {
                LogUtils.w("http connection failed: " + statusCode);
                fireConnectionFailed(statusCode);
            }
        } catch (Exception ex) {
            LogUtils.w(ex, "http connection failed...");
            // -1 marks a thrown error, distinct from -2 for a failed body read and from real HTTP
            // statuses.
            fireConnectionFailed(-1);
        } finally {
            if (con != null) {
                // Disconnecting in finally covers every path, including the early 401 return.
                con.disconnect();
            }
            LangUtils.releaseBytes(buf);
        }
    }

    @Override
    public void cancel() {
        // Only raises the flag. A run still in connect or waiting for the response goes on, while
        // one inside a body loop stops after its current chunk and reports -2.
        cancel = true;
    }

}
