package com.pelvevan.vallen.senorita;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen with a cursor on the current one. The screen and AudioService share one
 * instance, so the cursor, the modes and the state are seen by both.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum UpdateMode
    {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended.
     */
    public enum AdvanceType
    {
        MANUAL, AUTOMATIC
    }

    public String playlistId;
    /**
     * Asset folder; an asset track is opened as folder + "/" + url.
     */
    public String folder;
    public String title;
    public String author;
    public String description;
    public long createdTime;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public AudioService.State state = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * True when one of the tracks is a podcast feed, which only the playlist manager can expand.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes)
    {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if ("podcast".equals(types[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is compared with the service's one. Comparisons read the items
     * directly, so there is nothing to prepare.
     */
    public static void prepare()
    {
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).url != null && items.get(i).url.equals(url))
            {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Steps back; from the first track it wraps to the last only when all tracks repeat.
     */
    public void previous()
    {
        if (currentIndex > 0)
        {
            currentIndex--;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
        {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Steps to the next track of the list's order (shuffled by shuffle() in SHUFFLE mode). A
     * track that ended stays current when it repeats; after the last track the cursor wraps to
     * the first only when all tracks repeat, else it stays on the last.
     */
    public void advance(AdvanceType type)
    {
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
        {
            return;
        }
        if (currentIndex + 1 < items.size())
        {
            currentIndex++;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
        {
            currentIndex = 0;
        }
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle()
    {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null)
        {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Same track urls in the same order.
     */
    public boolean sameTracks(Playlist other)
    {
        if (other == null || other.items.size() != items.size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The very same instance, as the screen and the service share it.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        return this == other;
    }

    /**
     * An equal playlist: same id, same tracks and same current index.
     */
    public boolean matches(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof Playlist))
        {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return (playlistId == null ? playlist.playlistId == null : playlistId.equals(playlist.playlistId))
                && currentIndex == playlist.currentIndex && sameTracks(playlist);
    }

    /**
     * Builds a Playlist from track arrays. withTracks adds the tracks a screen can play at once;
     * expand, run by a playlist manager on its worker thread, also replaces each podcast feed by
     * its episodes, fetched over HTTP.
     */
    public static class PlaylistExpander
    {
        public String path;
        public UpdateMode updateMode;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String title;
        public String author;
        public String description;
        public long createdTime;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private volatile boolean expanded;
        private boolean failed;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String playlistId, String folder)
        {
            this.playlistId = playlistId;
            this.path = folder;
        }

        /**
         * Adds the tracks of the four resource arrays; podcast feeds are left to expand().
         */
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
            {
                if (!"podcast".equals(types[i]))
                {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], sourceOf(types[i])));
                }
            }
            return this;
        }

        /**
         * Adds the tracks, each podcast feed as its episodes. A feed that can't be read fails the
         * expansion (build() then gives null); cancel() stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            expanding = true;
            try
            {
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    if ("podcast".equals(types[i]))
                    {
                        addEpisodes(files[i]);
                    }
                    else
                    {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], sourceOf(types[i])));
                    }
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                failed = true;
            }
            finally
            {
                expanding = false;
                expanded = true;
            }
            return this;
        }

        /**
         * Each RSS item with an enclosure becomes a remote track.
         */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException
        {
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            feed.setConnectTimeout(15000);
            feed.setReadTimeout(15000);
            try (InputStream in = feed.getInputStream())
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
                {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name))
                    {
                        episode = new AudioItem(null, "", "", AudioItem.SourceType.REMOTE_FILE);
                    }
                    else if (event == XmlPullParser.START_TAG && episode != null)
                    {
                        if ("title".equals(name))
                        {
                            episode.title = parser.nextText();
                        }
                        else if ("description".equals(name))
                        {
                            episode.description = parser.nextText();
                        }
                        else if ("enclosure".equals(name))
                        {
                            episode.url = parser.getAttributeValue(null, "url");
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(name))
                    {
                        if (episode != null && episode.url != null)
                        {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            }
            finally
            {
                feed.disconnect();
            }
        }

        private static AudioItem.SourceType sourceOf(String type)
        {
            switch (type)
            {
                case "asset":
                    return AudioItem.SourceType.ASSET;
                case "url":
                    return AudioItem.SourceType.REMOTE_FILE;
                case "stream":
                    return AudioItem.SourceType.LIVE_STREAM;
                default:
                    return AudioItem.SourceType.FILE;
            }
        }

        /**
         * The configured playlist, its cursor on the first track; null after a failed expansion.
         */
        public Playlist build()
        {
            if (failed)
            {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.folder = path;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.createdTime = createdTime;
            playlist.repeatMode = repeatMode;
            playlist.playlistMode = playlistMode;
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        /**
         * May be called from another thread; the expansion stops at the next track or episode.
         */
        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            return !expanding && !expanded;
        }

        public boolean isExpanding()
        {
            return expanding;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and reads it back.
     */
    public static class PlaylistLoader
    {
        public enum StorageState
        {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        public volatile StorageState state = StorageState.IDLE;
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file; a damaged file leaves hasFailed() and throws an IOException.
         */
        public void load(Context context, String filename) throws IOException
        {
            if (state != StorageState.CANCELLED)
            {
                state = StorageState.LOADING;
            }
            lastModified = context.getFileStreamPath(filename).lastModified();
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    bytes.write(buffer, 0, n);
                }
                Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                if (state != StorageState.CANCELLED)
                {
                    playlist = loaded;
                    state = StorageState.LOADED;
                }
            }
            catch (JSONException | IllegalArgumentException e)
            {
                if (state != StorageState.CANCELLED)
                {
                    state = StorageState.FAILED;
                    throw new IOException("Damaged playlist file " + filename, e);
                }
            }
            finally
            {
                if (state == StorageState.LOADING)
                {
                    state = StorageState.FAILED;
                }
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            if (state != StorageState.CANCELLED)
            {
                state = StorageState.SAVING;
            }
            boolean written = false;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                written = true;
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                if (state == StorageState.SAVING)
                {
                    state = written ? StorageState.SAVED : StorageState.FAILED;
                }
            }
        }

        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        public boolean isLoading()
        {
            return state == StorageState.LOADING;
        }

        public boolean isSaving()
        {
            return state == StorageState.SAVING;
        }

        public boolean isCancelled()
        {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == StorageState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("source", item.source.name()));
            }
            return new JSONObject().put("playlistId", playlist.playlistId).put("folder", playlist.folder)
                    .put("title", playlist.title).put("author", playlist.author)
                    .put("description", playlist.description).put("createdTime", playlist.createdTime)
                    .put("repeatMode", playlist.repeatMode.name()).put("playlistMode", playlist.playlistMode.name())
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist playlist = new Playlist();
            playlist.playlistId = json.optString("playlistId", null);
            playlist.folder = json.optString("folder", null);
            playlist.title = json.optString("title", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.createdTime = json.getLong("createdTime");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject item = items.getJSONObject(i);
                playlist.items.add(new AudioItem(item.getString("url"), item.optString("title", null),
                        item.optString("description", null), AudioItem.SourceType.valueOf(item.getString("source"))));
            }
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
