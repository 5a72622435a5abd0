// Stands in for the app SDK's NetworkUtils: a plain HttpURLConnection POST.
package com.ss.android.common.util;

import com.bytedance.common.utility.NetworkUtils.CompressType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class NetworkUtils {
    /** Posts data (GZIP-compressed when asked) and returns at most maxLength chars of the answer. */
    public static String executePost(int maxLength, String url, byte[] data, CompressType compressType,
                                     String mimeType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", mimeType);
            if (compressType == CompressType.GZIP) {
                connection.setRequestProperty("Content-Encoding", "gzip");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                    gzip.write(data);
                }
                data = bytes.toByteArray();
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            StringBuilder answer = new StringBuilder();
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int n;
                while (answer.length() < maxLength && (n = in.read(buffer)) != -1) {
                    answer.append(buffer, 0, n);
                }
            }
            answer.setLength(Math.min(answer.length(), maxLength));
            return answer.toString();
        } finally {
            connection.disconnect();
        }
    }
}
