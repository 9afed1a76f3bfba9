/*
 * Static HTTP download. download opens the connection, checks the status code and content type,
 * then copy streams the body into the file and reports progress to the listener, whose return
 * value can stop the transfer.
 */
package com.mivorio.dev794332.app980307;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file. The file of a stopped download is deleted.
 */
final class Downloader
{
    interface DownloadListener
    {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    private Downloader()
    {
    }

    static void download(final String fromUri, final File toFile, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final DownloadListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any 2xx code passes; for example 206 / 100 gives 2 and the download goes on, while
            // 304 gives 3 and throws.
            if (responseCode / 100 != 2)
            {
                throw new IOException(fromUri + ": " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                // Parameters are cut off and case is lowered, so "Audio/MPEG; charset=x" is
                // matched as "audio/mpeg"; the set must therefore hold lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType))
                {
                    throw new IOException(fromUri + ": unacceptable content type " + mimeType);
                }
            }

            // A missing length, reported by the connection as -1, is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            if (copy(connection.getInputStream(), toFile, listener))
            {
                // The file is deleted only when the listener stopped the copy.
                toFile.delete();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Returns true when the listener stopped the copy.
     */
    private static boolean copy(InputStream in, File toFile, DownloadListener listener) throws IOException
    {
        OutputStream out = new FileOutputStream(toFile);
        try
        {
            byte[] buffer = new byte[8192];
            long total = 0;
            // Progress is reported each time at least getBufferSize more bytes have arrived: with
            // 65536 and 8192-byte reads, reports come at 65536, 131072 and so on, and nextProgress
            // moves on from the actual total.
            long nextProgress = listener.getBufferSize();
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                total += count;
                if (total >= nextProgress)
                {
                    nextProgress = total + listener.getBufferSize();
                    if (listener.onProgress(total))
                    {
                        return true;
                    }
                }
            }
            // A final report is always made at the end of the stream with the full count, and its
            // return value can still stop and delete the download.
            return listener.onProgress(total);
        }
        finally
        {
            out.close();
            in.close();
        }
    }
}
