/*
 * Stand-in for the Play expansion zip library's ZipResourceFile (not served by a registry): reads
 * a zip's central directory and hands out its entries as streams, and stored (uncompressed)
 * entries also as file descriptors at their data, which MediaPlayer plays from.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Indexes zip files by entry name: for each added file it finds the end-of-central-directory
 * record by scanning back from the file's end, then reads every central directory record for the
 * entry's method and sizes, and reads its local header for the offset of its data. A file added
 * later replaces entries of the same name. Entries are read later by reopening their file;
 * compressed ones are inflated as raw deflate data, and only stored ones get an
 * AssetFileDescriptor.
 */
public class ZipResourceFile {
    private static final int END_OF_CENTRAL_DIR_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_DIR_SIGNATURE = 0x02014b50;
    private static final int END_OF_CENTRAL_DIR_SIZE = 22;
    private static final int LOCAL_HEADER_SIZE = 30;
    private static final int METHOD_STORED = 0;

    private static final class Entry {
        File file;
        int method;
        long compressedLength;
        long uncompressedLength;
        long dataOffset;
    }

    private final HashMap<String, Entry> mEntries = new HashMap<String, Entry>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    void addPatchFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            ByteBuffer end = findEndOfCentralDirectory(raf);
            int entryCount = end.getShort(10) & 0xffff;
            long dirSize = end.getInt(12) & 0xffffffffL;
            long dirOffset = end.getInt(16) & 0xffffffffL;
            ByteBuffer dir = read(raf, dirOffset, (int) dirSize);
            int pos = 0;
            for (int i = 0; i < entryCount; i++) {
                if (dir.getInt(pos) != CENTRAL_DIR_SIGNATURE) {
                    throw new IOException("Bad central directory in " + zipFileName);
                }
                int nameLength = dir.getShort(pos + 28) & 0xffff;
                int extraLength = dir.getShort(pos + 30) & 0xffff;
                int commentLength = dir.getShort(pos + 32) & 0xffff;
                byte[] name = new byte[nameLength];
                dir.position(pos + 46);
                dir.get(name);
                Entry entry = new Entry();
                entry.file = file;
                entry.method = dir.getShort(pos + 10) & 0xffff;
                entry.compressedLength = dir.getInt(pos + 20) & 0xffffffffL;
                entry.uncompressedLength = dir.getInt(pos + 24) & 0xffffffffL;
                long localHeaderOffset = dir.getInt(pos + 42) & 0xffffffffL;
                ByteBuffer local = read(raf, localHeaderOffset, LOCAL_HEADER_SIZE);
                entry.dataOffset = localHeaderOffset + LOCAL_HEADER_SIZE
                        + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
                mEntries.put(new String(name, "UTF-8"), entry);
                pos += 46 + nameLength + extraLength + commentLength;
            }
        } finally {
            raf.close();
        }
    }

    private static ByteBuffer findEndOfCentralDirectory(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        int searchLength = (int) Math.min(length, END_OF_CENTRAL_DIR_SIZE + 0xffff);
        ByteBuffer tail = read(raf, length - searchLength, searchLength);
        for (int pos = searchLength - END_OF_CENTRAL_DIR_SIZE; pos >= 0; pos--) {
            if (tail.getInt(pos) == END_OF_CENTRAL_DIR_SIGNATURE) {
                tail.position(pos);
                return tail.slice().order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        throw new IOException("Not a zip file");
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The entry's content; a missing entry throws FileNotFoundException. */
    public InputStream getInputStream(String assetPath) throws IOException {
        Entry entry = mEntries.get(assetPath);
        if (entry == null) {
            throw new FileNotFoundException(assetPath);
        }
        RandomAccessFile raf = new RandomAccessFile(entry.file, "r");
        byte[] data;
        try {
            data = read(raf, entry.dataOffset, (int) entry.compressedLength).array();
        } finally {
            raf.close();
        }
        InputStream stream = new ByteArrayInputStream(data);
        return entry.method == METHOD_STORED ? stream : new InflaterInputStream(stream, new Inflater(true));
    }

    /** A descriptor at a stored entry's data; null for a missing or compressed entry. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        Entry entry = mEntries.get(assetPath);
        if (entry == null || entry.method != METHOD_STORED) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.dataOffset, entry.uncompressedLength);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
