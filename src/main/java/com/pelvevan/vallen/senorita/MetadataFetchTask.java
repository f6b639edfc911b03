/*
 * Maps a stream URL onto the /7.html page of the same server, reads up to about 16 KB of it and
 * parses the comma-separated fields into a TrackMetadata for the listener. Any network error,
 * status other than 200, short page or non-numeric field yields TrackMetadata.empty() instead.
 */
package com.pelvevan.vallen.senorita;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener statistics from its server's status page (/7.html), whose body
 * is "current listeners,status,peak,max,unique,bitrate,song title".
 */
public class MetadataFetchTask extends MetadataTask<String, TrackMetadata>
{
    public interface Listener
    {
        void onMetadataReceived(TrackMetadata metadata);
    }

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 16384;

    private final Listener listener;

    public MetadataFetchTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params)
    {
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(params[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server sends the stream itself, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return TrackMetadata.empty();
            }
            return parse(read(connection.getInputStream()));
        }
        catch (IOException | RuntimeException e)
        {
            return TrackMetadata.empty();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The cap is checked before each read, so the text can exceed 16384 bytes by up to one
            // 4096-byte buffer.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Takes the page's text without its tags; the song title, last, may itself hold commas.
     */
    static TrackMetadata parse(String page)
    {
        // E.g. "<body>12,1,40,500,30,128,Song, Part 2</body>" gives six numbers and the title
        // "Song, Part 2"; the limit of 7 keeps the title's commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6)
        {
            return TrackMetadata.empty();
        }
        int[] numbers = new int[6];
        for (int i = 0; i < 6; i++)
        {
            // A non-numeric field throws NumberFormatException, which doInBackground turns into
            // empty metadata.
            numbers[i] = Integer.parseInt(fields[i].trim());
        }
        String songTitle = fields.length == 7 ? fields[6].trim() : "";
        // The song title fills the first and third arguments; then come bitrate, peak, max,
        // unique, current listeners and status.
        return new TrackMetadata(songTitle, "", songTitle, numbers[5], numbers[2], numbers[3], numbers[4],
                numbers[0], numbers[1]);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        listener.onMetadataReceived(metadata);
    }
}
