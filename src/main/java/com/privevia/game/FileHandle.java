/*
 * Holds what FileLib keeps for one open file, in one of two shapes. The storage constructor sets
 * the File, a read channel and an output stream, and leaves the descriptor null. The asset
 * constructor sets only the descriptor and the read channel.
 */
package com.privevia.game;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * One open file of FileLib: a storage file with its read channel or its output stream, or an
 * asset with its descriptor and read channel.
 */
public class FileHandle
{
    private File mFile;
    private AssetFileDescriptor mFileDescriptor;
    private FileChannel mInputChannel;
    private OutputStream mOutputStream;

    public FileHandle(File file, FileChannel inputChannel, OutputStream outputStream)
    {
        mFile = file;
        mInputChannel = inputChannel;
        mOutputStream = outputStream;
    }

    public FileHandle(AssetFileDescriptor fileDescriptor, FileChannel inputChannel)
    {
        mFileDescriptor = fileDescriptor;
        mInputChannel = inputChannel;
    }

    public File getFile()
    {
        return mFile;
    }

    public AssetFileDescriptor getFileDescriptor()
    {
        return mFileDescriptor;
    }

    public FileChannel getInputChannel()
    {
        return mInputChannel;
    }

    public OutputStream getOutputStream()
    {
        return mOutputStream;
    }

    /**
     * An asset is recognised by its descriptor alone, so a handle built by the storage constructor
     * always answers false.
     */
    public boolean isAsset()
    {
        return mFileDescriptor != null;
    }
}
