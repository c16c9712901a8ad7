package com.ralreria.Naff;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the status page its server keeps at /7.html. When the page
 * cannot be read, a Listener gets DownloadResult.empty(), or null when the server could not be
 * reached; a Callback is first told the stream's uri and an error code, then gets the same.
 */
final class Downloader extends MetadataTask<String, DownloadResult> {

    /** The page does not hold the status values. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached, or the connection broke. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP status other than 200. */
    static final int ERROR_HTTP_STATUS = -3;

    interface Callback {
        void onMetadata(DownloadResult metadata);

        /** uri: the stream whose status page failed; code: one of the ERROR_ codes. */
        void onError(String uri, int code);
    }

    private final Callback callback;
    private String uri;
    private int errorCode;

    Downloader(Listener listener) {
        super(listener);
        callback = null;
    }

    Downloader(Callback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // The server sends the page only to a browser; others get the stream itself.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return null;
                }
                StringBuilder html = new StringBuilder();
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[1024];
                for (int count; (count = reader.read(buffer)) != -1; ) {
                    html.append(buffer, 0, count);
                }
                reader.close();
                DownloadResult result = DownloadResult.parse(html.toString());
                if (result == null) {
                    errorCode = ERROR_BAD_PAGE;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        DownloadResult metadata = result != null || errorCode == ERROR_CONNECTION ? result : DownloadResult.empty();
        if (callback != null) {
            if (result == null) {
                callback.onError(uri, errorCode);
            }
            callback.onMetadata(metadata);
        } else {
            listener.onMetadataReady(metadata);
        }
    }
}
