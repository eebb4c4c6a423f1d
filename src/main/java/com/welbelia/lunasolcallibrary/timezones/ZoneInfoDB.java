package com.welbelia.lunasolcallibrary.timezones;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Reads the time zone database (tzdata.bin), which is copied from the assets
 * to local storage when needed.
 */
public final class ZoneInfoDB {

    /**
     * 600 * 1024 = 614400 bytes of free space must be exceeded, not merely matched.
     */
    private static final long FREE_SPACE_REQUIRED = 600 * 1024;

    private static ZoneInfoDB theZoneInfoDB;

    private enum Storage {
        INTERNAL,
        EXTERNAL,
        NOT_AVAILABLE
    }

    private String version;
    private int[] byteOffsets;
    private int[] rawUtcOffsets;
    private String[] ids;
    private String zoneTab;

    private final Charset us_ascii = Charset.forName("US-ASCII");

    private AssetManager assetManager;
    private String mTimeZoneDatabasePath;
    private final String prefVersionKey = "tzdataVersion";
    private boolean updatedTimeZoneDB = false;
    private final HashMap<String, TimeZone> timeZoneCache = new HashMap<String, TimeZone>();

    private ZoneInfoDB() {
    }

    /**
     * This also sets mTimeZoneDatabasePath as a side effect, so it must run before hasTzDataFile,
     * copyTimeZoneDatabase or readHeader. Internal storage wins whenever its parent directory has
     * more than the required space.
     */
    private Storage checkStorage(Context context) {
        Storage storage = Storage.NOT_AVAILABLE;

        // Check internal storage
        File internalStorageDir = new File(context.getCacheDir() + "/tzdata.bin");
        mTimeZoneDatabasePath = internalStorageDir.getAbsolutePath();

        if (getFreeSpace(internalStorageDir) > FREE_SPACE_REQUIRED) {
            storage = Storage.INTERNAL;
        } else {
            // Check for writable external storage
            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File externalStorageDir = Environment.getExternalStorageDirectory();
                if (externalStorageDir != null) {
                    mTimeZoneDatabasePath = externalStorageDir.getAbsolutePath() + "/tzdata.bin";

                    if (getFreeSpace(new File(mTimeZoneDatabasePath)) > FREE_SPACE_REQUIRED) {
                        storage = Storage.EXTERNAL;
                    } else {
                        storage = Storage.NOT_AVAILABLE;
                        mTimeZoneDatabasePath = "";
                    }
                }
            }
        }

        return storage;
    }

    private void copyDatabaseFile(Context c, OutputStream w) throws IOException {
        InputStream r = c.getAssets().open("tzdata.bin");
        byte[] buffer = new byte[100 * 1024];
        int count;
        // The loop stops on end of stream (-1) or a zero-length read, and copies in 100 KiB
        // chunks.
        try {
            while ((count = r.read(buffer)) > 0) {
                w.write(buffer, 0, count);
            }
        } finally {
            r.close();
        }
    }

    private void copyTimeZoneDatabase(Context c) throws IOException {
        File tzp = new File(mTimeZoneDatabasePath);

        // createNewFile returns false for an existing file, so the old copy is removed first.
        if (tzp.exists()) {
            tzp.delete();
        }

        String folder = tzp.getParent();
        File f = new File(folder);

        boolean dirCreated = f.exists() || f.mkdirs();
        boolean tzpCreated = dirCreated && tzp.createNewFile();

        if (tzpCreated) {
            FileOutputStream tzpStream = new FileOutputStream(tzp);
            try {
                copyDatabaseFile(c, tzpStream);
                tzpStream.flush();
            } finally {
                tzpStream.close();
            }
        } else {
            Log.e("ZoneInfoDB", "Failed to copy DB: " + mTimeZoneDatabasePath);
            throw new IOException("Failed to copy DB: " + mTimeZoneDatabasePath);
        }
    }

    /**
     * Returns an integer derived from the in order bytes.
     * @param bytes byte array with at least four elements.
     * @return the big-endian int value of the first four bytes
     */
    private int fromByteArray(byte[] bytes) {
        // The masks undo sign extension of Java's signed bytes. For example, {0, 0, 1, (byte)
        // 0x90} gives 0x190 = 400, where an unmasked 0x90 would fill the upper bits with ones.
        return ((bytes[0] << 24) & 0xFF000000) |
                        ((bytes[1]<<16) & 0xFF0000) |
                        ((bytes[2]<<8) & 0xFF00) |
                        (bytes[3] & 0xFF);
    }

    private long getFreeSpace(File storageDir) {
        String path = storageDir.getParent();
        File fileData = new File(path);

        boolean filePathCreated = fileData.exists() || fileData.mkdirs();

        long freeSpace = 0;
        if (filePathCreated) {
            StatFs stat = new StatFs(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                freeSpace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                freeSpace = (long) stat.getBlockSize() * stat.getAvailableBlocks();
            }

        } else {
            // Returning exactly the threshold fails the strict ">" checks in checkStorage, so a
            // directory that cannot be created is never chosen.
            freeSpace = FREE_SPACE_REQUIRED;
        }

        return freeSpace;
    }

    /*
     * The singleton factory for ZoneInfoDB.
     * The instance is created on the first call.
     */
    public static ZoneInfoDB getZoneInfoDB() {
        if (theZoneInfoDB == null) {
            theZoneInfoDB = new ZoneInfoDB();
        }

        return theZoneInfoDB;
    }

    private boolean hasTzDataFile() {
        boolean hasTzData = false;
        if (mTimeZoneDatabasePath != null) {
            File tzp = new File(mTimeZoneDatabasePath);
            if (tzp.exists()) {
                // An empty file counts as missing, so a copy that wrote nothing is redone on the
                // next init.
                if (tzp.length() > 0) {
                    hasTzData = true;
                }
            }
        }

        return hasTzData;
    }


    /**
     * Returns a copy of all time zone IDs in the database index.
     */
    public String[] getAvailableIDs() {
        // A clone is returned so callers cannot reorder the sorted array that binarySearch relies
        // on.
        return ids.clone();
    }

    /**
     * Gets a time zone.
     * @param id the ID for a TimeZone, either an abbreviation such as "PST",
     *        a full name such as "America/Los_Angeles", or a custom ID
     *        such as "GMT-8:00".
     * @return the specified TimeZone; if it is not in the database, the result
     *         of TimeZone.getTimeZone(id).
     */
    public TimeZone getTimeZone(String id) {
        TimeZone tz = null;

        try {
            // Cache the time zone after creation. Before each use check the cache
            // to see if this time zone is contained.
            id = id.trim();

            if (timeZoneCache.containsKey(id)) {
                tz = timeZoneCache.get(id);
            } else {
                tz = makeTimeZone(id);
                if (tz != null) {
                    timeZoneCache.put(id, tz);
                }
            }
        } catch (Exception e) {
            Log.e("LunaSolCal-ZoneInfoDB", "Failed to get time zone");
        }

        if (tz == null) {
            // This covers ids not in the database and any failure above. TimeZone.getTimeZone
            // falls back to GMT for ids it cannot parse.
            tz = TimeZone.getTimeZone(id);
        }

        return tz;
    }

    private TimeZone makeTimeZone(String id) {
        // binarySearch needs ids sorted ascending, so the index in the file must already be in
        // sorted order. The offsets already include the data section start, so skip() lands on the
        // zone's absolute position.
        int index = Arrays.binarySearch(ids, id);
        if (index < 0) {
            return null;
        }

        TimeZone tz = null;

        // "index" selects the byte offset of the zone's data in the database file.
        try {
            // Each lookup opens its own stream at the file start. Cached zones avoid repeating
            // this.
            InputStream is = hasTzDataFile() ? new FileInputStream(mTimeZoneDatabasePath) : assetManager.open("tzdata.bin");
            try {
                is.skip(byteOffsets[index]);
                tz = ZoneInfo.makeTimeZone(id, is);
            } finally {
                is.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return tz;
    }

    /**
     * Returns the version of the time zone database read from its header.
     */
    public String getVersion() {
        return version;
    }

    public String getZoneTab() {
        return zoneTab;
    }

    public boolean hasUpdatedTimeZoneDB() {
        return updatedTimeZoneDB;
    }

    public void init(Context context, String newTimeZoneVersion) {
        assetManager = context.getAssets();

        // Get the free space on internal and external storage
        Storage storage = checkStorage(context);

        if (storage != Storage.NOT_AVAILABLE) {
            // If there is no database file on the local file system OR if the time zone database version differs from the
            // version stored in the 'shared preferences', copy the version from assets to local file system.
            if (!hasTzDataFile() || isNew(context, newTimeZoneVersion)) {
                try {
                    copyTimeZoneDatabase(context);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The version is stored only when the copy throws no IOException.
                    editor.putString(prefVersionKey, newTimeZoneVersion);
                    editor.apply();
                    updatedTimeZoneDB = true;
                } catch (IOException e) {
                    if (mTimeZoneDatabasePath != null) {
                        Log.e("ZoneInfoDB", "Error (" + e.getMessage() + ") copying database to: " + mTimeZoneDatabasePath);
                    } else {
                        Log.e("ZoneInfoDB", "Error (" + e.getMessage() + ") copying database");
                    }
                }
            }
        }

        // This always runs, even when copying was skipped or failed, so the ids and offsets
        // reflect whichever source readHeader finds.
        readHeader();
    }

    private boolean isNew(Context context, String newTimeZoneVersion) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String oldTimeZoneVersion = prefs.getString(prefVersionKey, "");

        return oldTimeZoneVersion == null || !oldTimeZoneVersion.equals(newTimeZoneVersion);
    }

    private void readHeader() {
        int headerSize = 12, magicLength = 6;
        byte[] fileHeader = new byte[headerSize];

        // Read the header.
        try {
            long fileLength = 0;
            File tzp = new File(mTimeZoneDatabasePath);
            if (tzp.exists() && tzp.length() > 0) {
                RandomAccessFile f = new RandomAccessFile(tzp, "r");
                fileLength = f.length();
                f.read(fileHeader);
                // The 12-byte header is "tzdata", five version characters and a terminating zero
                // byte. The three ints after it are the index, data and zone table offsets.
                if (!new String(fileHeader, 0, magicLength, us_ascii).equals("tzdata") || fileHeader[headerSize - 1] != 0) {
                    throw new RuntimeException("bad tzdata magic: " + Arrays.toString(fileHeader));
                }
                this.version = new String(fileHeader, magicLength, 5, us_ascii);

                // Where's the data?
                int indexOffset = readInt(f);
                int dataOffset = readInt(f);
                int zoneTabOffset = readInt(f);

                // Read the index into memory.
                readIndex(f, indexOffset, dataOffset);
                readZoneTab(f, fileLength, zoneTabOffset);

                f.close();
            } else {
                // This runs when no local copy exists, including when no storage was available, so
                // the header is still read straight from the assets.
                if (assetManager != null) {
                    InputStream f = assetManager.open("tzdata.bin");
                    // available() is taken as the full asset length, so the zone table length
                    // depends on it.
                    fileLength = f.available();
                    f.read(fileHeader);
                    if (!new String(fileHeader, 0, magicLength, us_ascii).equals("tzdata") || fileHeader[headerSize - 1] != 0) {
                        throw new RuntimeException("bad tzdata magic: " + Arrays.toString(fileHeader));
                    }
                    this.version = new String(fileHeader, magicLength, 5, us_ascii);

                    // Read the data layout
                    int indexOffset = readInt(f);
                    int dataOffset = readInt(f);
                    int zoneTabOffset = readInt(f);

                    // Read the index into memory.
                    readIndex(f, indexOffset, dataOffset);
                    readZoneTab(f, fileLength, zoneTabOffset);

                    f.close();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Offsets are absolute file positions, so the stream is reset before skipping. This needs a
     * stream whose reset() returns to its beginning.
     */
    private void seek(InputStream is, long offset) throws IOException {
        is.reset();
        is.skip(offset);
    }

    private static final int SIZEOF_TZNAME = 40;
    private static final int SIZEOF_TZINT = 4;

    /**
     * Parses the file index.
     */
    private void readIndex(RandomAccessFile f, int indexOffset, int dataOffset) {
        try {
            f.seek(indexOffset);

            byte[] bytes = new byte[SIZEOF_TZNAME];

            // Each entry: name, data offset, data length, raw UTC offset
            int entryCount = ((dataOffset - indexOffset) / (SIZEOF_TZNAME + SIZEOF_TZINT + SIZEOF_TZINT + SIZEOF_TZINT));

            // Allocate space for reading the zone list identifiers that make up the index file.
            // We read one pass for all entries.
            char[] idChars = new char[entryCount * SIZEOF_TZNAME];
            int idEnd = 0;

            int[] entryIdEnds = new int[entryCount];
            this.byteOffsets = new int[entryCount];
            this.rawUtcOffsets = new int[entryCount];

            for (int i = 0; i < entryCount; ++i) {
                // Read the identifier.
                f.read(bytes);

                for (byte b : bytes) {
                    if (b == 0) {
                        break;
                    }
                    // A name that fills all 40 bytes has no NUL and uses the full width. Masking
                    // with 0xFF maps each byte to the char of the same value.
                    idChars[idEnd++] = ((char)(b & 0xFF));
                }

                entryIdEnds[i] = idEnd;

                // Associated data
                byteOffsets[i] = readInt(f);
                // The stored offset is relative to the data section. Adding dataOffset makes it an
                // absolute file position for makeTimeZone.
                byteOffsets[i] += dataOffset;

                int length = readInt(f);
                // Every zone's data must be at least 44 bytes, the size of the header the error
                // message names.
                if (length < 44) {
                    throw new AssertionError("length in index file < sizeof(tzhead)");
                }

                rawUtcOffsets[i] = readInt(f);
            }

            String allIds = new String(idChars, 0, idEnd);
            this.ids = new String[entryCount];

            // Entry strings are indicated through the entryIdEnds array. Use these to subdivide
            // allIds.
            for (int i = 0; i < entryCount; ++i) {
                int offset = (i == 0) ? 0 : entryIdEnds[i - 1];
                int length = entryIdEnds[i] - offset;
                ids[i] = allIds.substring(offset, offset + length);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /** Reads an int in big-endian order. */
    private int readInt(RandomAccessFile f) throws IOException {
        byte[] bytes = new byte[4];
        f.read(bytes);

        return fromByteArray(bytes);
    }

    int readInt(InputStream is) throws IOException {
        byte[] bytes = new byte[4];
        is.read(bytes);

        return fromByteArray(bytes);
    }

    /**
     * Reads the zone table.
     */
    private void readZoneTab(RandomAccessFile f, long fileLength, int zoneTabOffset) {
        try {
            // The zone table runs from its offset to the end of the file. For example, a length of
            // 1000 and an offset of 900 give 100 bytes.
            byte[] bytes = new byte[(int) fileLength - zoneTabOffset];
            f.seek(zoneTabOffset);
            f.read(bytes);

            this.zoneTab = new String(bytes, 0, bytes.length, us_ascii);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void readZoneTab(InputStream is, long fileLength, int zoneTabOffset) {
        try {
            byte[] bytes = new byte[(int) fileLength - zoneTabOffset];
            seek(is, zoneTabOffset);
            is.read(bytes);

            this.zoneTab = new String(bytes, 0, bytes.length, us_ascii);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Parses the file index.
     */
    private void readIndex(InputStream is, int indexOffset, int dataOffset) {
        try {
            seek(is, indexOffset);

            byte[] bytes = new byte[SIZEOF_TZNAME];

            // Each entry: name, data offset, data length, raw UTC offset
            int entryCount = ((dataOffset - indexOffset) / (SIZEOF_TZNAME + SIZEOF_TZINT + SIZEOF_TZINT + SIZEOF_TZINT));

            // Allocate space for reading the zone list identifiers that make up the index file.
            // We read one pass for all entries.
            char[] idChars = new char[entryCount * SIZEOF_TZNAME];
            int idEnd = 0;

            int[] entryIdEnds = new int[entryCount];
            this.byteOffsets = new int[entryCount];
            this.rawUtcOffsets = new int[entryCount];

            for (int i = 0; i < entryCount; ++i) {
                // Read the identifier.
                is.read(bytes);

                for (byte b : bytes) {
                    if (b == 0) {
                        break;
                    }
                    idChars[idEnd++] = ((char)(b & 0xFF));
                }

                entryIdEnds[i] = idEnd;

                // Associated data
                byteOffsets[i] = readInt(is);
                byteOffsets[i] += dataOffset;

                int length = readInt(is);
                if (length < 44) {
                    throw new AssertionError("length in index file < sizeof(tzhead)");
                }

                rawUtcOffsets[i] = readInt(is);
            }

            String allIds = new String(idChars, 0, idEnd);
            this.ids = new String[entryCount];

            // Entry strings are indicated through the entryIdEnds array. Use these to subdivide
            // allIds.
            for (int i = 0; i < entryCount; ++i) {
                int offset = (i == 0) ? 0 : entryIdEnds[i - 1];
                int length = entryIdEnds[i] - offset;
                ids[i] = allIds.substring(offset, offset + length);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public String[] getAvailableIDs(int rawOffsetInMillis) {
        List<String> matchingIDswithoutDST = new ArrayList<String>();
        int length = rawUtcOffsets.length;
        for (int i = 0; i < length; ++i) {
            // Raw offsets are compared exactly against a millisecond value, e.g. 3600000 for one
            // hour. DST is not considered.
            if (rawUtcOffsets[i] == rawOffsetInMillis) {
                matchingIDswithoutDST.add(ids[i]);
            }
        }

        return matchingIDswithoutDST.toArray(new String[0]);
    }
}
