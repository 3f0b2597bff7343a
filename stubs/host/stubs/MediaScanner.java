/*
 * Walks a folder and its subfolders, and for each file whose extension is in MIME_TYPES inserts a
 * row into the media store's video table through the content resolver, with its path, names, size,
 * modification time in seconds and MIME type. For the MP4-family extensions, Header.read walks the
 * file's nested boxes, descending through moov, trak and mdia. It takes the duration from mvhd,
 * the first video track's size from tkhd, and each track's handler from hdlr and its language from
 * mdhd. Each trak resets the handler and language before its children are read and appends them
 * afterwards. A file without a movie header makes read throw, and that row goes in without
 * duration or resolution.
 */
package stubs;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the device's media scanner: puts a row in the media store for each video file
 * under a folder, with the duration and resolution of MP4-family files read from their headers.
 */
public final class MediaScanner {

    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    private static final List<String> ISO_MEDIA = Arrays.asList("mp4", "m4v", "3gp", "mov");

    static {
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("m4v", "video/x-m4v");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("avi", "video/avi");
    }

    public static void scan(Context context, File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(context, file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String extension = name.substring(dot + 1).toLowerCase(Locale.US);
            if (dot < 0 || !MIME_TYPES.containsKey(extension)) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Video.Media.TITLE, name.substring(0, dot));
            values.put(MediaStore.Video.Media.SIZE, file.length());
            values.put(MediaStore.Video.Media.DATE_ADDED, file.lastModified() / 1000);
            values.put(MediaStore.Video.Media.MIME_TYPE, MIME_TYPES.get(extension));
            if (ISO_MEDIA.contains(extension)) {
                try {
                    Header header = Header.read(file);
                    values.put(MediaStore.Video.Media.DURATION, header.durationMs);
                    if (header.width > 0) {
                        values.put(MediaStore.Video.Media.RESOLUTION, header.width + "x" + header.height);
                    }
                } catch (IOException unreadable) {
                    // Listed without duration and resolution, as the device does.
                }
            }
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * What an ISO base media file's boxes tell: the movie header's duration, the video track's
     * size, and each track's handler ("vide", "soun", ...) and language, in file order.
     */
    public static final class Header {
        public long durationMs = -1;
        public int width;
        public int height;
        public final List<String> handlers = new ArrayList<>();
        public final List<String> languages = new ArrayList<>();
        private int trackWidth;
        private int trackHeight;
        private String handler;
        private String language;

        public static Header read(File file) throws IOException {
            Header header = new Header();
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                header.walk(in, 0, in.length());
            }
            if (header.durationMs < 0) {
                throw new IOException("No movie header in " + file);
            }
            return header;
        }

        private void walk(RandomAccessFile in, long start, long end) throws IOException {
            long position = start;
            while (position + 8 <= end) {
                in.seek(position);
                long size = in.readInt() & 0xFFFFFFFFL;
                String type = new String(new byte[]{in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "ISO-8859-1");
                int headerSize = 8;
                if (size == 1) {
                    size = in.readLong();
                    headerSize = 16;
                } else if (size == 0) {
                    size = end - position;
                }
                if (size < headerSize || position + size > end) {
                    throw new IOException("Bad box " + type + " at " + position);
                }
                readBox(in, type, position + headerSize, position + size);
                position += size;
            }
        }

        private void readBox(RandomAccessFile in, String type, long body, long end) throws IOException {
            switch (type) {
                case "moov":
                case "mdia":
                    walk(in, body, end);
                    break;
                case "trak":
                    handler = null;
                    language = "und";
                    walk(in, body, end);
                    handlers.add(handler);
                    languages.add(language);
                    if ("vide".equals(handler) && width == 0) {
                        width = trackWidth;
                        height = trackHeight;
                    }
                    break;
                case "mvhd": {
                    boolean version1 = in.readInt() >>> 24 == 1;
                    in.skipBytes(version1 ? 16 : 8);
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long duration = version1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    durationMs = duration * 1000 / timescale;
                    break;
                }
                case "tkhd": {
                    boolean version1 = in.readInt() >>> 24 == 1;
                    // Times, track id and duration, then layer, group, volume and the matrix.
                    in.skipBytes((version1 ? 32 : 20) + 52);
                    trackWidth = in.readInt() >>> 16;
                    trackHeight = in.readInt() >>> 16;
                    break;
                }
                case "mdhd": {
                    boolean version1 = in.readInt() >>> 24 == 1;
                    in.skipBytes(version1 ? 28 : 16);
                    // Three letters of five bits each, offset from 0x60.
                    int packed = in.readUnsignedShort();
                    language = new String(new char[]{(char) ((packed >> 10 & 31) + 0x60),
                            (char) ((packed >> 5 & 31) + 0x60), (char) ((packed & 31) + 0x60)});
                    break;
                }
                case "hdlr": {
                    in.skipBytes(8);
                    byte[] handlerType = new byte[4];
                    in.readFully(handlerType);
                    handler = new String(handlerType, "ISO-8859-1");
                    break;
                }
                default:
                    break;
            }
        }
    }
}
