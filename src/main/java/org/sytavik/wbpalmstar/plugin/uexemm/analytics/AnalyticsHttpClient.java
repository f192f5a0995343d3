/*
 * Sends one text body by HTTP POST in UTF-8 and returns the reply body as a string. It returns
 * null when the server answers with anything but 200 or an I/O error occurs. I/O errors are logged
 * through AnalyticsUtility, and the connection is disconnected in finally whenever it was opened.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AnalyticsHttpClient {

    /**
     * POST data到url，返回应答内容，失败时返回null
     */
    public static String sendPostData(String data, String url, Context ctx) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Allows 10 s to connect and 30 s per read. A timeout is an IOException, so the method
            // logs it and returns null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            // A non-200 reply returns null without reading its body or logging.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the reply in 4096-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) != -1; ) {
                res.write(buf, 0, n);
            }
            in.close();
            return res.toString("UTF-8");
        } catch (IOException e) {
            AnalyticsUtility.log("sendPostData failed: " + url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
