/*
 * Gives native code integer-handle file access. fileOpen looks for the name among the app's assets
 * (with ".mp3" appended), then, for a read of "data.pap", in the first expansion OBB file, then in
 * the app's private "storage" directory. It registers a FileHandle under a sequence index and
 * returns that index plus 10000, with 0 meaning failure. fileRead, fileWrite, fileSeek,
 * fileGetSize and fileClose take that handle back, subtract 10000 and look the FileHandle up in
 * the shared static map. A handle stays valid from fileOpen until fileClose removes it, and handle
 * numbers are not reused because the counter only grows.
 */
package com.privevia.game;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;

public class FileLib
{
    public static final String TAG = "GameLibFile";
    /**
     * While false, log and logWarning print nothing; the Log.e calls in fileRead and fileWrite
     * print regardless.
     */
    public static final boolean LOGGING = false;

    private static void log(String message)
    {
        if (LOGGING)
            GameLib.logInfo(TAG, message);
    }

    private static void logWarning(String message)
    {
        if (LOGGING)
            GameLib.logWarning(TAG, message);
    }

    /**
     * fileOpen picks the mode by ordinal, so callers must pass 0 for read, 1 for append and 2 for
     * create-and-write.
     */
    private static enum EFileMode
    {
        FILE_MODE_READ,
        FILE_MODE_WRITE_APPEND,
        FILE_MODE_CREATE_WRITE;
    }

    /**
     * Describes one OBB expansion file; getFilePath uses only mIsMain and mVersionCode to build
     * its name.
     */
    public static class ExpansionFile
    {
        public boolean mIsMain;
        public int mVersionCode;
        public long mFileSize;

        public ExpansionFile(boolean isMain, int versionCode, long fileSize)
        {
            mIsMain = isMain;
            mVersionCode = versionCode;
            mFileSize = fileSize;
        }

        /**
         * For example, a main file with version code 3 in package p resolves to <external
         * storage>/Android/obb/p/main.3.p.obb.
         */
        public String getFilePath()
        {
            // Build the full path to the app's expansion files
            String expPath = "/Android/obb/";
            String packageName = GameLib.mContext.getPackageName();
            File expansionPath = new File(Environment.getExternalStorageDirectory().toString()
                    + expPath + packageName);
            String fileName = expansionPath + File.separator
                    + (mIsMain ? "main." : "patch.")
                    + mVersionCode + "." + packageName + ".obb";

            return fileName;
        }
    };

    /**
     * Starts empty, so fileOpen skips the expansion-file step until entries are assigned; only
     * entry 0 is ever consulted.
     */
    public static ExpansionFile[] mExpansionFiles = new ExpansionFile[0];

    // File handle ID generation
    private static int mNextFileHandleId = 1;
    /**
     * Keyed by sequence index, not by the public handle; toIndex converts a handle before each
     * lookup.
     */
    private static HashMap<Integer, FileHandle> mFileHandles = new HashMap<Integer, FileHandle>();

    private static int toHandle(int index)
    {
        // Index 1 becomes handle 10001. Indices start at 1, so a valid handle is never 0, which
        // fileOpen uses to mean failure.
        return index + 10000;
    }

    private static int toIndex(int handle)
    {
        return handle - 10000;
    }

    /**
     * A read handle gets only an input channel and a write handle only an output stream, so each
     * handle can either read and seek or write, never both. The stream constructor throws before
     * anything is registered, so a failed open uses up no index.
     */
    private static int openFile(File file, EFileMode fileMode) throws FileNotFoundException
    {
        FileChannel fileChannel = null;
        OutputStream outputStream = null;

        if (fileMode == EFileMode.FILE_MODE_READ)
            fileChannel = new FileInputStream(file).getChannel();

        if ((fileMode == EFileMode.FILE_MODE_WRITE_APPEND) || (fileMode == EFileMode.FILE_MODE_CREATE_WRITE))
            outputStream = new FileOutputStream(file, fileMode == EFileMode.FILE_MODE_WRITE_APPEND);

        mFileHandles.put(mNextFileHandleId, new FileHandle(file, fileChannel, outputStream));
        int handle = toHandle(mNextFileHandleId);
        mNextFileHandleId++;
        
        log("File handle: " + handle);

        return handle;
    }

    public static int fileOpen(String filename, int mode)
    {
        log("fileOpen: " + filename);

        // A mode outside 0 to 2 throws ArrayIndexOutOfBoundsException here, before any lookup.
        EFileMode fileMode = EFileMode.values()[mode];

        int handle = 0;
        try
        {
            // Try to find the file in assets
            AssetFileDescriptor assetFd = GameLib.mContext.getAssets().openFd(filename + ".mp3");
            FileInputStream inputStream = assetFd.createInputStream();
            // The descriptor is kept so fileGetSize can report the asset's own length and fileSeek
            // can add the asset's start offset.
            mFileHandles.put(mNextFileHandleId, new FileHandle(assetFd, inputStream.getChannel()));
            handle = toHandle(mNextFileHandleId);
            mNextFileHandleId++;

            log("File handle: " + handle);
        }
        catch (IOException e)
        {
            logWarning("fileOpen failed, falling back to storage");

            // Only a read of "data.pap" may come from the expansion file; every other name goes
            // straight to internal storage.
            if (filename.equals("data.pap") && (fileMode == EFileMode.FILE_MODE_READ))
            {
                String state = Environment.getExternalStorageState();

                if ((Environment.MEDIA_MOUNTED.equals(state)) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                {
                    try
                    {
                        if (mExpansionFiles.length > 0)
                        {
                            // Entry 0 is used whether it is marked main or patch.
                            File file = new File(mExpansionFiles[0].getFilePath());

                            if (file.isFile())
                            {
                                // Returns directly. If the OBB file is missing or fails to open,
                                // control continues to the internal-storage lookup below.
                                return openFile(file,fileMode);
                            }
                            else
                                logWarning("Could not find the expansion file with name '" + mExpansionFiles[0].getFilePath() + "', which should be there since the main data.pap.mp3 was nonexistant!");
                        }
                    }
                    catch (IOException e1)
                    {
                    }
                }
            }

            // Try to find the file in internal storage
            try
            {
                // The same private directory that fileRemove deletes from.
                File storage = GameLib.mContext.getDir("storage", Context.MODE_PRIVATE);
                File file = new File(storage, filename);

                // Deleting and recreating the file makes a create-and-write handle start from an
                // empty file.
                if (fileMode == EFileMode.FILE_MODE_CREATE_WRITE)
                {
                    if (file.exists())
                        file.delete();
                    file.createNewFile();
                }
                else if (fileMode == EFileMode.FILE_MODE_WRITE_APPEND)
                {
                    if (!file.exists())
                        file.createNewFile();
                }
                else if (fileMode == EFileMode.FILE_MODE_READ)
                {
                    // A missing file in read mode yields 0 at once; read mode never creates a
                    // file.
                    if (!file.exists())
                    {
                        logWarning("fileOpen failed. File does not exist.");
                        return 0;
                    }
                }

                // If createNewFile or the stream constructor throws, handle keeps its value of 0.
                handle = openFile(file,fileMode);
            }
            catch (IOException e1)
            {
                logWarning("fileOpen failed");
            }
        }

        return handle;
    }

    /**
     * The handle must come from fileOpen and not already be closed, because the looked-up
     * FileHandle is used without a null check.
     */
    public static void fileClose(int handle)
    {
        log("File close: " + handle);

        try
        {
            // The handle is dropped, so the same number no longer reaches a closed file.
            FileHandle fileHandle = mFileHandles.remove(toIndex(handle));

            AssetFileDescriptor fileDescriptor = fileHandle.getFileDescriptor();
            if (fileDescriptor != null)
                fileDescriptor.close();

            FileChannel inputChannel = fileHandle.getInputChannel();
            if (inputChannel != null)
                inputChannel.close();

            OutputStream outputStream = fileHandle.getOutputStream();
            if (outputStream != null)
                outputStream.close();
        }
        catch (IOException e)
        {
            logWarning("fileClose failed");
        }
    }

    /**
     * Only the private storage directory is searched. Returns false when the file is missing or
     * cannot be deleted.
     */
    public static boolean fileRemove(String filename)
    {
        File storage = GameLib.mContext.getDir("storage", Context.MODE_PRIVATE);
        File file = new File(storage, filename);

        if (file.exists())
            return file.delete();
        else
            return false;
    }

    /**
     * An asset reports its declared length inside the package; a stored file reports its current
     * length on disk. Both are cast to int.
     */
    public static int fileGetSize(int handle)
    {
        log("fileGetSize: " + handle);

        FileHandle fileHandle = mFileHandles.get(toIndex(handle));

        if (fileHandle.isAsset())
            return (int)fileHandle.getFileDescriptor().getDeclaredLength();
        else
            return (int)fileHandle.getFile().length();
    }

    /**
     * Returns an empty array when nothing is read, at end of file, or on error, so callers tell
     * end of data by a zero length. For example, asking for 4096 bytes with 100 left returns a
     * 100-byte array.
     */
    public static byte[] fileRead(int handle, int size)
    {
        log("fileRead: " + handle);

        byte[] toReturn = new byte[0];
        try
        {
            byte[] buffer = new byte[size];
            FileHandle fileHandle = mFileHandles.get(toIndex(handle));
            FileChannel channel = fileHandle.getInputChannel();

            if (channel != null)
            {
                ByteBuffer copyBuffer = ByteBuffer.wrap(buffer);

                // Reads at most size bytes from the channel's current position; the array returned
                // holds only the bytes read.
                int bytesRead = channel.read(copyBuffer);

                if (bytesRead > 0)
                {
                    toReturn = Arrays.copyOf(buffer, bytesRead);
                    log("fileRead successfully read " + bytesRead + " bytes");
                }
                else
                {
                    logWarning("fileRead tried but failed");
                }
            }
            else
            {
                Log.e(TAG, "Tried to read from null InputStream (file probably opened with write-access)");
            }
        }
        catch (IOException e)
        {
            logWarning("fileRead failed");
        }

        return toReturn;
    }

    /**
     * Writes the whole array and returns its length, or returns 0 when the handle cannot write or
     * the write throws.
     */
    public static int fileWrite(int handle, byte[] data)
    {
        int toReturn = 0;
        log("fileWrite: " + handle);
        try
        {
            FileHandle fileHandle = mFileHandles.get(toIndex(handle));
            OutputStream outputStream = fileHandle.getOutputStream();

            if (outputStream != null)
            {
                outputStream.write(data);
                toReturn = data.length;
            }
            else
            {
                Log.e(TAG, "Tried to write to null OutputStream (file probably opened with read-access)");
            }
        }
        catch (IOException e)
        {
            logWarning("fileWrite failed");
        }

        return toReturn;
    }

    /**
     * distance is an absolute position from the start of the file, not a move relative to the
     * current position.
     */
    public static boolean fileSeek(int handle, int distance)
    {
        log("fileSeek: " + handle + ", distance: " + distance);

        boolean success = false;
        try
        {
            FileHandle fileHandle = mFileHandles.get(toIndex(handle));
            FileChannel channel = fileHandle.getInputChannel();

            // A handle opened for writing has no input channel and can't seek.
            if (channel == null)
                return false;

            // Asset channels count positions from the start of the underlying package file. For
            // example, an asset at start offset 5000 sought to 10 is placed at 5010.
            if (fileHandle.getFileDescriptor() != null)
                channel.position(fileHandle.getFileDescriptor().getStartOffset() + distance);
            else
                channel.position(distance);

            success = true;
        }
        catch (IOException e)
        {
            logWarning("fileSeek failed");
        }

        return success;
    }
}
