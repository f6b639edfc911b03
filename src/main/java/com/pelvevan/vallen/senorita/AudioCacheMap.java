package com.pelvevan.vallen.senorita;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache, keyed by track url. Each entry holds a status, the path of
 * its cached file, the offline flag and a playback bookmark. A cached file that an entry stops
 * pointing to is deleted, and the result goes to deleteListener. Status changes go to
 * statusListener. The methods may be called from any thread.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheObserver.Listener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String key)
    {
        return entries.containsKey(key);
    }

    /**
     * True when the entry records the path of a cached file.
     */
    public synchronized boolean containsItem(String key)
    {
        CacheItem item = entries.get(key);
        return item != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = entries.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    /**
     * Only a status that differs from the stored one is reported to statusListener.
     */
    public void setStatus(String key, CacheItem.Status status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = entry(key);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheObserver.Listener listener = statusListener;
        if (changed && listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlagged(String key, boolean flagged)
    {
        entry(key).flagged = flagged;
    }

    public synchronized void setProgress(String key, int progress)
    {
        entry(key).progress = progress;
    }

    /**
     * The path of the entry's cached file, "" when none. A key that is not an entry but an
     * absolute path, such as an entry's fileName, names its file itself.
     */
    public synchronized String getPath(String key)
    {
        CacheItem item = entries.get(key);
        if (item != null)
        {
            return item.fileName;
        }
        return key != null && new File(key).isAbsolute() ? key : "";
    }

    public void setPath(String key, String path)
    {
        String old;
        synchronized (this)
        {
            CacheItem item = entry(key);
            old = item.fileName;
            item.fileName = path != null ? path : "";
        }
        deleteReplaced(key, old, path);
    }

    /**
     * A path under getDirectory() named after the last segment of the url, numbered when that
     * name is taken by a file or by an entry.
     */
    public synchronized String createPath(String key)
    {
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        name = (name != null ? name : "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100)
        {
            name = name.substring(name.length() - 100);
        }
        if (name.length() == 0 || name.startsWith("."))
        {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isUsed(file.getPath()); n++)
        {
            file = new File(getDirectory(), base + "_" + n + extension);
        }
        return file.getPath();
    }

    /**
     * The folder "audio_cache" in the app's files. The map has no Context, so it asks the
     * process for its application.
     */
    public String getDirectory()
    {
        try
        {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return new File(context.getFilesDir(), "audio_cache").getPath();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes in the other map's entries; they replace this map's, except that an entry which
     * records a file is kept over one which records none.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        if (other == null || other == this) return;

        Map<String, CacheItem> items = new LinkedHashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet())
            {
                items.put(e.getKey(), copy(e.getValue()));
            }
        }
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            CacheItem item = e.getValue();
            String old;
            synchronized (this)
            {
                CacheItem mine = entries.get(e.getKey());
                old = mine != null ? mine.fileName : "";
                if (old.length() > 0 && item.fileName.length() == 0) continue;
                entries.put(e.getKey(), item);
            }
            deleteReplaced(e.getKey(), old, item.fileName);
        }
    }

    /**
     * Writes the map as JSON, through a temporary file so a failed write keeps the old file.
     */
    synchronized void writeTo(File file) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : entries.entrySet())
        {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("path", item.fileName)
                    .put("flagged", item.flagged)
                    .put("progress", item.progress));
        }
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp))
        {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file))
        {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException, JSONException
    {
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file))
        {
            int read = 0;
            for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0; )
            {
                read += n;
            }
        }
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.fileName = entry.getString("path");
            item.flagged = entry.getBoolean("flagged");
            item.progress = entry.getInt("progress");
            map.entries.put(key, item);
        }
        return map;
    }

    private CacheItem entry(String key)
    {
        CacheItem item = entries.get(key);
        if (item == null)
        {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    private boolean isUsed(String path)
    {
        for (CacheItem item : entries.values())
        {
            if (item.fileName.equals(path)) return true;
        }
        return false;
    }

    private static CacheItem copy(CacheItem item)
    {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.fileName = item.fileName;
        copy.flagged = item.flagged;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * Deletes a cached file that an entry no longer points to.
     */
    private void deleteReplaced(final String key, final String old, String path)
    {
        if (old.length() == 0 || old.equals(path) || !new File(old).exists()) return;

        new FileDeleteTask(new FileDeleteTask.Callback()
        {
            @Override
            public void onResult(boolean success)
            {
                DeleteListener listener = deleteListener;
                if (listener != null)
                {
                    listener.onDeleteResult(key, old, success);
                }
            }
        }).execute(old);
    }
}
