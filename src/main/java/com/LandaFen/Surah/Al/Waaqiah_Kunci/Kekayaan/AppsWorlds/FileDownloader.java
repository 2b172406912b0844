/*
 * Handles one download at a time without going to the foreground. Checks run in a fixed order: the
 * existing file, then the HTTP status, then the content type. Only after all three pass is the
 * body streamed to disk with progress broadcasts. The started flag marks the point after which the
 * target file belongs to this request, so failures delete it. The connection is disconnected on
 * every path.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI, asking for ACCEPT_HEADER, and writes the body to TO_PATH; an existing file is
 * replaced only with OVERWRITE. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) as
 * it writes, then DOWNLOADED; ERROR with ERROR_MESSAGE for an HTTP failure, an answer whose type
 * is in UNACCEPTABLE_MIME_TYPES or a file that can't be written; CANCELLED when the service stops
 * first. A file that is not finished is deleted.
 */
public class FileDownloader extends AudioCacheWorker
{
    public FileDownloader()
    {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Sent before any check, so every request receives DOWNLOADING ahead of its single final
        // answer.
        send(answer("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        boolean started = false;
        try
        {
            // Refused before started is set, so an existing file that is not overwritten is never
            // deleted.
            if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
            {
                throw new IOException("File exists: " + file);
            }
            connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any non-2xx code fails. For example, 404 yields "HTTP 404 Not Found".
            if (code < 200 || code > 299)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // "text/html; charset=utf-8" is cut to "text/html" and lowercased, so list entries
            // must be lowercase without parameters. A null type or a null list skips the check.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                throw new IOException("Unacceptable content type " + type);
            }
            // HttpURLConnection gives -1 when the length is unknown. That value goes out as
            // TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long written = 0;
            // Set just before FileOutputStream creates or truncates the file. From here on, a
            // failure deletes it.
            started = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[16384];
                int count;
                // cancelled is checked before each read. Each read returns at most 16384 bytes and
                // is followed by one PROGRESS with the running total.
                while (!cancelled && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    written += count;
                    send(answer("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", written)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // try-with-resources has already closed both streams here, so the partial file can be
            // deleted.
            if (cancelled)
            {
                file.delete();
                send(answer("CANCELLED", intent));
                return;
            }
            send(answer("DOWNLOADED", intent));
        }
        catch (IOException | IllegalArgumentException exception)
        {
            if (started)
            {
                file.delete();
            }
            send(answer("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", exception.getMessage()));
        }
        finally
        {
            // Also runs after the CANCELLED return and after an error.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
