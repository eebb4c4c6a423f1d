package com.welbelia.sunfacts.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welbelia.sunfacts.SunFactsApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for database access.
 */
abstract class DatabaseBase extends SQLiteOpenHelper {

    /**
     * INTERNAL is the app's databases directory and EXTERNAL is the root of external storage.
     */
    private enum Storage {
        INTERNAL, EXTERNAL, NOT_AVAILABLE
    }

    private final Context mContext;

    private String mDatabasePath;
    // Required free space in bytes.
    private static final long FREE_SPACE_REQUIRED = 8388608;
    private final String mDatabaseAssetName;
    private final String mDatabaseName;
    private final String prefVersionKey;
    private final int dbVersion;

    /**
     * This handle is opened directly from mDatabasePath, not through SQLiteOpenHelper, so close()
     * has to close it separately. It stays null until a successful open.
     */
    SQLiteDatabase mSQLiteDatabase;

    /**
     * Construct database access object. The database is a file in
     * assets/assetName and will be stored as dbName in the file system.
     * 
     * @param context
     *            Context to work with.
     * @param assetName
     *            Database file name in assets folder.
     * @param dbName
     *            Database file name in databases folder.
     */
    DatabaseBase(Context context, String assetName, String dbName, String versionKey, int version) {
        // The helper gets dbName and version, but the data itself comes from copying the asset.
        super(context, dbName, null, version);
        mContext = context;
        mDatabaseAssetName = assetName;
        mDatabaseName = dbName;
        prefVersionKey = versionKey;
        dbVersion = version;
    }

    /**
     * Check if the database already exists.
     * 
     * @return True if database exists.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;

        try {
            String myPath = mDatabasePath;
            // NO_LOCALIZED_COLLATORS lets the copied file open without Android's locale metadata
            // table. The handle is closed straight away, because only whether the open succeeds
            // matters.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS
                    | SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteException e) {
            // Database doesn't exist yet.
            Log.v("db log", "database does't exist");
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null ? true : false;
    }

    /**
     * Check where to store database, in internal or external storage.
     * 
     * @return Selected storage type.
     */
    private Storage checkStorage() {
        Storage storage = Storage.NOT_AVAILABLE;
        // Sets mDatabasePath as a side effect, and later steps in init rely on it. An existing
        // file wins over the free-space check, so a nearly full device still reuses a copy already
        // made.
        File file = mContext.getDatabasePath(mDatabaseName);
        if (file != null) {
            mDatabasePath = file.getAbsolutePath();
            if (checkDataBase()) {
                // Database already exists in internal storage.
                storage = Storage.INTERNAL;
            } else {
                long bytesFree = getFreeSpace(file);
                // Strictly more than 8388608 bytes (8 MiB) is required. For example, 2048 free
                // blocks of 4096 bytes is exactly 8388608, which fails the check.
                if (bytesFree > FREE_SPACE_REQUIRED) {
                    storage = Storage.INTERNAL;
                } else {
                    // No more free internal space, try external storage.
                    String extStorage = Environment.getExternalStorageState();
                    boolean bExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(extStorage);
                    if (bExternalStorageAvailable) {
                        file = Environment.getExternalStorageDirectory();
                        if (file != null) {
                            // The file goes straight into the external storage root.
                            mDatabasePath = file.getAbsolutePath() + "/" + mDatabaseName;
                            if (checkDataBase()) {
                                storage = Storage.EXTERNAL;
                            } else {
                                bytesFree = getFreeSpace(file);
                                if (bytesFree > FREE_SPACE_REQUIRED) {
                                    storage = Storage.EXTERNAL;
                                } else {
                                    // Clearing the path marks that no location was found. If
                                    // external storage is not mounted, the internal path stays set
                                    // while NOT_AVAILABLE is still returned.
                                    storage = Storage.NOT_AVAILABLE;
                                    mDatabasePath = "";
                                }
                            }
                        }
                    }
                }
            }
        }
        return storage;
    }

    /**
     * Copies the database from the assets folder to the database path.
     * 
     * @return True copying succeeded.
     */
    private boolean copyDatabase() throws IOException {
        File newFile = new File(mDatabasePath);
        // createNewFile returns false for an existing file, so an old copy is deleted first.
        if (newFile.exists()) {
            newFile.delete();
        }

        boolean success = false;
        String parentPath = newFile.getParent();
        File parentFile = new File(parentPath);
        // Returns false without throwing when the directory or file cannot be created. I/O errors
        // during the copy propagate as IOException.
        if (parentFile.exists() || parentFile.mkdirs()) {
            success = newFile.createNewFile();
        }
        if (success) {
            OutputStream os = new FileOutputStream(newFile);
            try {
                if (SunFactsApp.DO_LOG) Log.i("SunFacts", "copyDataBase: target path = " + mDatabasePath);
                copyDatabaseFile(mDatabaseAssetName, os);
                os.flush();
            } finally {
                // Close the streams
                os.close();
            }
        }
        else {
            Log.e("LunaSolCal", "Failed to copy DB: " + mDatabasePath);
            success = false;
        }
        return success;
    }

    /**
     * Copies database file to given os.
     * @param assetName Name of asset used as input.
     * @param os OutputStream to use as target.
     */
    private void copyDatabaseFile(String assetName, OutputStream os) throws IOException {
        InputStream is = mContext.getAssets().open(assetName);
        try {
            // Transfer bytes from input file to the output file
            byte[] buffer = new byte[100 * 1024];
            int length;
            // read returns -1 at end of stream, which ends the loop. Each pass moves up to 100 KiB.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            is.close();
        }
    }

    /**
     * Get available free space for given file. If file doesn't exist yet,
     * the parent directory (that may not exist yet too) is used for
     * information.
     * @param file File whose free space is to be retrieved, or from which
     * parent free space shall be retrieved.
     * @return Free bytes available.
     */
    private long getFreeSpace(File file) {
        long bytesAvailable = 0;
        // Address parent folder, file may not yet exist. Folders must exist to
        // be able to create file.
        String parentPath = file.getParent();
        File parentFile = new File(parentPath);
        if (parentFile.exists() || parentFile.mkdirs()) {
            StatFs stat = new StatFs(parentPath);
            long availableBlocks = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The long variants exist from API 18 on. Older releases return int values, which
                // are widened before multiplying because bytesAvailable is long.
                bytesAvailable = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            }
            else {
                // Deprecated, but keep for older Android versions.
                bytesAvailable = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }
            // Free bytes are the block size times the number of available blocks.
            bytesAvailable *= availableBlocks;
        }
        else {
            // Pretend enough space exists (the check needs strictly more than required).
            bytesAvailable = FREE_SPACE_REQUIRED + 1;
        }
        return bytesAvailable;
    }

    /**
     * Try to open the pre-packaged database read-only, falling back to
     * read/write.
     * 
     * @return True if opening the database succeeded.
     */
    private boolean openDataBase() throws SQLException {
        boolean success = false;

        // Try to open database read-only.
        try {
            // A read-only open is tried first. Only SQLiteReadOnlyDatabaseException leads to a
            // read/write retry; any other failure is logged and yields false.
            success = openDataBase(SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteReadOnlyDatabaseException e) {
            // Try to open database read/write.
            try {
                success = openDataBase(SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
            }
            catch (Exception e1) {
                Log.e("LunaSolCal", "Failed to open read/write database: " + mDatabaseName);
                Log.e("LunaSolCal", e1.getMessage());
            }
        }
        catch (Exception e) {
            Log.e("LunaSolCal", "Failed to open read-only database: " + mDatabaseName);
            Log.e("LunaSolCal", e.getMessage());
        }

        return success;
    }

    /**
     * Remove database file
     */
    private void removeDataBase() {
        File newFile = new File(mDatabasePath);
        if (newFile.exists()) {
            newFile.delete();
        }
    }

    @Override
    public void close() {
        // mSQLiteDatabase is not managed by the helper, so super.close() alone would leave it
        // open.
        if (mSQLiteDatabase != null) {
            mSQLiteDatabase.close();
        }
        super.close();
    }

    /**
     * Copies the database from the asset folder if needed and opens it.
     * 
     * @param overwriteExisting
     *            True to force copying database.
     * @return True if the database could be opened.
     */
    public boolean init(boolean overwriteExisting) {
        boolean success = false;

        // This must run first, because it sets mDatabasePath, which checkDataBase, copyDatabase
        // and openDataBase all read.
        Storage storage = checkStorage();
        if (storage != Storage.NOT_AVAILABLE) {
            // Copies when forced, when the stored version differs from dbVersion, or when no
            // openable file exists.
            if (overwriteExisting || isNew() || !checkDataBase()) {
                try {
                    success = copyDatabase();
                    // Closes any handle left from an earlier init before the fresh copy is
                    // reopened.
                    close();

                    // Database successfully copied.
                    if (success) {
                        // Update version info.
                        SharedPreferences.Editor spe = PreferenceManager
                                .getDefaultSharedPreferences(mContext).edit();
                        // The version is stored only after a successful copy, so a failed copy is
                        // retried on the next init.
                        spe.putInt(prefVersionKey, dbVersion);
                        spe.apply();
                        success = openDataBase();
                    }
                }
                catch (IOException e) {
                    if (mDatabasePath != null) {
                        // I/O failures are rethrown as Error, which is unchecked and propagates
                        // past callers that only catch Exception.
                        throw new Error("Error (" + e.getMessage() + ") copying database to: "
                                + mDatabasePath);
                    }
                    else {
                        throw new Error("Error (" + e.getMessage() + ") copying database");
                    }
                }
            }
            else {
                // Closes any handle left from an earlier init before it is reopened.
                close();
                success = openDataBase();
            }
        }
        // Returns false when no storage was found, the copy failed, or opening failed.
        return success;
    }

    /**
     * Check if app is new or got updated. Returns true when no version is
     * stored, i.e. version 0.
     */
    protected boolean isNew() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing entry reads as 0, which differs from any positive dbVersion, so a first run
        // always copies.
        int versionCode = sp.getInt(prefVersionKey, 0);
        boolean result = versionCode != dbVersion;
        return result;
    }

    /**
     * This is called everytime the database is upgraded with a new version.
     * Simply discard the existing database, and the code will take care of
     * creating and copying the new one.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Deleting the file makes checkDataBase fail, so the next init copies the asset again.
        removeDataBase();
    }

    /**
     * Open database with given flags.
     * 
     * @param flags
     *            Open flags.
     * @return True when opening database succeeded.
     */
    private boolean openDataBase(int flags) {
        // openDatabase reports failure by throwing, so failures reach openDataBase() as
        // exceptions.
        mSQLiteDatabase = SQLiteDatabase.openDatabase(mDatabasePath, null, flags);
        return mSQLiteDatabase != null;
    }

    /**
     * Left empty because the schema and data come from the copied asset, not from SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }
}
