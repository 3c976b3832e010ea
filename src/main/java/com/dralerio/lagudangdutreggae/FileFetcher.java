/*
 * One static download method opens the connection and checks the status and MIME type before any
 * file is opened, then copies the body into the target in blocks sized by the listener. The
 * listener is first told the total size, then asked for the block size, then told the running
 * total after each block. It can end the copy by returning true.
 */
package com.dralerio.lagudangdutreggae;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP into a local file, reporting its size and progress.
 */
public class FileFetcher {
    public interface ProgressListener {
        /** Bytes to read between two progress reports; asked once the total size is known. */
        int getBufferSize();

        /** Told the bytes written so far; returns true when the download is to stop. */
        boolean reportProgress(long currentBytes);

        /** Told the size of the file, or -1 when the server does not say. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads url into the file to with a GET request that sends accept as its Accept header.
     * A response whose MIME type is in refusedMimeTypes is refused with an IOException, as is any
     * status other than 2xx. When the listener asks to stop, the download ends early without an
     * exception. Either way no partial file is left behind.
     */
    public static void download(final String url,
                                final File to,
                                final String accept,
                                final Collection<String> refusedMimeTypes,
                                final ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // writing marks that the target has been opened and truncated; complete marks a copy that
        // ran to the end. Only writing && !complete deletes the file, so a refused response leaves
        // an existing file alone.
        boolean writing = false;
        boolean complete = false;
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String mimeType = connection.getContentType();
            if ((mimeType != null) && (refusedMimeTypes != null)) {
                // Drops parameters, so "audio/mpeg; charset=x" is compared as "audio/mpeg",
                // ignoring case.
                mimeType = mimeType.split(";")[0].trim();
                for (String refused : refusedMimeTypes) {
                    if (mimeType.equalsIgnoreCase(refused)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + url);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            // The listener's size must be positive for the copy loop below to end.
            byte[] buffer = new byte[listener.getBufferSize()];
            writing = true;
            try (OutputStream out = new FileOutputStream(to);
                 InputStream in = connection.getInputStream()) {
                long bytes = 0;
                int filled;
                do {
                    // Fill the buffer before each report, so progress is told once per buffer.
                    filled = 0;
                    int read;
                    // Short reads are topped up until the buffer is full or the stream ends.
                    while ((filled < buffer.length) && ((read = in.read(buffer, filled, buffer.length - filled)) >= 0)) {
                        filled += read;
                    }
                    out.write(buffer, 0, filled);
                    bytes += filled;
                    if (listener.reportProgress(bytes)) {
                        // Returning before complete is set makes the finally block delete the
                        // partial file.
                        return;
                    }
                } while (filled == buffer.length);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (writing && !complete) {
                to.delete();
            }
        }
    }
}
