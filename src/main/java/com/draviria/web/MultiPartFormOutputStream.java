/*
 * Writes a multipart/form-data request body to a given stream. A caller opens a connection with
 * createConnection and sets its content type from getContentType, using a boundary from
 * createBoundary. It wraps the connection's output stream with that same boundary, writes parts
 * with writeField and writeFile in any order, and ends with close. Every write call flushes, so
 * each part reaches the stream as it is written.
 */
package com.draviria.web;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Writes a multipart/form-data body.
 */
public class MultiPartFormOutputStream {

    /**
     * Multipart bodies separate lines with CRLF, not with the platform line separator.
     */
    private static final String LINE_END = "\r\n";

    private final DataOutputStream out;

    private final String boundary;

    public MultiPartFormOutputStream(OutputStream os, String boundary) {
        this.out = new DataOutputStream(os);
        this.boundary = boundary;
    }

    /**
     * An uncached connection that sends a body.
     */
    public static URLConnection createConnection(URL url) throws IOException {
        URLConnection con = url.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        return con;
    }

    public static String createBoundary() {
        // The current time in hexadecimal follows a run of dashes; for example, 1000 ms gives the
        // suffix "3e8".
        return "--------------------" + Long.toString(System.currentTimeMillis(), 16);
    }

    public static String getContentType(String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeField(String name, String value) throws IOException {
        out.writeBytes("--" + boundary + LINE_END);
        // writeBytes keeps only the low byte of each char, so the boundary and the fixed headers
        // must be ASCII. Names and values go through UTF-8 instead, and a null value is sent as an
        // empty part.
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END).getBytes("UTF-8"));
        out.writeBytes(LINE_END);
        out.write((value == null ? "" : value).getBytes("UTF-8"));
        out.writeBytes(LINE_END);
        out.flush();
    }

    public void writeFile(String name, String mimeType, String fileName, byte[] data) throws IOException {
        out.writeBytes("--" + boundary + LINE_END);
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END)
                .getBytes("UTF-8"));
        out.writeBytes("Content-Type: " + mimeType + LINE_END);
        out.writeBytes(LINE_END);
        out.write(data);
        out.writeBytes(LINE_END);
        out.flush();
    }

    /**
     * Writes the closing boundary and closes the stream.
     */
    public void close() throws IOException {
        // The closing delimiter is the boundary with two trailing dashes. Closing the
        // DataOutputStream also closes the stream it wraps.
        out.writeBytes("--" + boundary + "--" + LINE_END);
        out.flush();
        out.close();
    }
}
