// Stand-in for afinal's FinalHttp: a real HTTP GET (HttpURLConnection) on a worker thread; the UTF-8 body goes to
// onSuccess, or the error and status to onFailure, on the main thread. Spaces and non-ASCII in the URL are
// percent-encoded as UTF-8; everything else (existing %xx escapes, & = : / ? ,) is sent as written.
package com.afinal;

import android.os.Handler;
import android.os.Looper;

import com.afinal.http.AjaxCallBack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class FinalHttp {

    public <T> void get(final String url, final AjaxCallBack<T> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(encode(url)).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                final int code = conn.getResponseCode();
                final String body = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                if (code >= 200 && code < 300) {
                    @SuppressWarnings("unchecked") final T t = (T) body;
                    main.post(() -> callBack.onSuccess(t));
                } else {
                    main.post(() -> callBack.onFailure(new IOException("HTTP " + code), code, body));
                }
            } catch (final Exception e) {
                main.post(() -> callBack.onFailure(e, 0, e.toString()));
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "FinalHttp").start();
    }

    static String encode(String url) {
        StringBuilder b = new StringBuilder();
        for (byte x : url.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xFF;
            if (c > 0x20 && c < 0x7F && "\"<>\\^`{|}".indexOf(c) < 0) b.append((char) c);
            else b.append('%').append(String.format("%02X", c));
        }
        return b.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
