package com.pelvevan.vallen.senorita;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Title, artist, album and year from the ID3v2 tag at the start of an audio file ("" when
 * absent).
 */
public class Id3Metadata
{
    private String title = "";
    private String artist = "";
    private String album = "";
    private String year = "";

    public String getTitle()
    {
        return title;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getAlbum()
    {
        return album;
    }

    public String getYear()
    {
        return year;
    }

    /**
     * Reads the tag at the start of the stream; a stream without one gives empty fields.
     */
    static Id3Metadata read(InputStream stream) throws IOException
    {
        Id3Metadata metadata = new Id3Metadata();
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 2 || version > 4)
        {
            return metadata;
        }
        byte[] tag = new byte[syncsafe(header, 6)];
        in.readFully(tag);
        int pos = 0;
        if ((header[5] & 0x40) != 0 && version > 2)
        {
            // Skips the extended header: its size counts itself in version 4 only.
            pos = version == 4 ? syncsafe(tag, 0) : bigEndian(tag, 0, 4) + 4;
        }
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        while (pos + headerLength <= tag.length && tag[pos] != 0)
        {
            String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
            int size = version == 2 ? bigEndian(tag, pos + 3, 3)
                    : version == 4 ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4, 4);
            int start = pos + headerLength;
            if (size <= 0 || start + size > tag.length)
            {
                break;
            }
            metadata.set(id, text(tag, start, size));
            pos = start + size;
        }
        return metadata;
    }

    private void set(String id, String value)
    {
        if (id.equals("TIT2") || id.equals("TT2"))
        {
            title = value;
        }
        else if (id.equals("TPE1") || id.equals("TP1"))
        {
            artist = value;
        }
        else if (id.equals("TALB") || id.equals("TAL"))
        {
            album = value;
        }
        else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC"))
        {
            year = value.length() > 4 ? value.substring(0, 4) : value;
        }
    }

    /**
     * A text frame: an encoding byte (0 Latin-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8), then
     * the text, maybe ended by NULs.
     */
    private static String text(byte[] tag, int start, int size)
    {
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        int encoding = tag[start];
        if (encoding < 0 || encoding > 3)
        {
            return "";
        }
        String value = new String(tag, start + 1, size - 1, charsets[encoding]);
        int end = value.indexOf('\u0000');
        return (end >= 0 ? value.substring(0, end) : value).trim();
    }

    private static int syncsafe(byte[] b, int offset)
    {
        return (b[offset] & 0x7f) << 21 | (b[offset + 1] & 0x7f) << 14 | (b[offset + 2] & 0x7f) << 7
                | (b[offset + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int offset, int length)
    {
        int value = 0;
        for (int i = 0; i < length; i++)
        {
            value = value << 8 | (b[offset + i] & 0xff);
        }
        return value;
    }
}
