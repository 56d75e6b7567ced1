/*
 * Drives FileLib's static calls under Robolectric against a launched NikoActivity. It covers an
 * asset, the expansion-file fallback and files in app storage, each through open, size, read, seek
 * and close on an int handle.
 */
package com.privevia.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zenradex.niko.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileLibTest
{
    /**
     * The open modes as plain ints, the form fileOpen takes.
     */
    private static final int READ = 0, APPEND = 1, CREATE = 2;

    @Before
    public void launch()
    {
        Engine.launch();
    }

    @Test
    public void assetIsFoundUnderItsMp3NameAndReadsSeeksAndSizes()
    {
        // The asset holds 16 bytes, starting with 0123 and with abc at offset 10. Seeking to 10
        // moves the next read there.
        int handle = FileLib.fileOpen("level", READ);
        assertEquals(16, FileLib.fileGetSize(handle));
        assertArrayEquals("0123".getBytes(), FileLib.fileRead(handle, 4));
        assertTrue(FileLib.fileSeek(handle, 10));
        assertArrayEquals("abc".getBytes(), FileLib.fileRead(handle, 3));
        FileLib.fileClose(handle);
    }

    @Test
    public void dataPapFallsBackToTheMainExpansionFile() throws IOException
    {
        // Storage is marked mounted before the obb is written at the path the fallback reads, with
        // version 1 in its name.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.zenradex.niko/main.1.com.zenradex.niko.obb");
        obb.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(obb);
        out.write("PAP!".getBytes());
        out.close();

        int handle = FileLib.fileOpen("data.pap", READ);
        assertEquals(4, FileLib.fileGetSize(handle));
        assertArrayEquals("PAP!".getBytes(), FileLib.fileRead(handle, 4));
        FileLib.fileClose(handle);
    }

    @Test
    public void storageFilesAreCreatedAppendedReadAndRemoved()
    {
        // A missing storage file opened for reading yields handle 0.
        assertEquals(0, FileLib.fileOpen("save.dat", READ));

        int handle = FileLib.fileOpen("save.dat", CREATE);
        assertEquals(3, FileLib.fileWrite(handle, "abc".getBytes()));
        FileLib.fileClose(handle);
        handle = FileLib.fileOpen("save.dat", APPEND);
        // APPEND writes after the existing three bytes, giving abcdef.
        FileLib.fileWrite(handle, "def".getBytes());
        FileLib.fileClose(handle);

        handle = FileLib.fileOpen("save.dat", READ);
        assertEquals(6, FileLib.fileGetSize(handle));
        assertArrayEquals("abcdef".getBytes(), FileLib.fileRead(handle, 6));
        // After seeking to 4, a read of 10 from the 6-byte file returns the 2 remaining bytes.
        assertTrue(FileLib.fileSeek(handle, 4));
        assertArrayEquals("ef".getBytes(), FileLib.fileRead(handle, 10));   // only the bytes read
        FileLib.fileClose(handle);

        // Opening an existing file with CREATE empties it, even when nothing is written.
        handle = FileLib.fileOpen("save.dat", CREATE);
        FileLib.fileClose(handle);
        handle = FileLib.fileOpen("save.dat", READ);
        assertEquals(0, FileLib.fileGetSize(handle));
        FileLib.fileClose(handle);

        // Removing reports true the first time and false once the file is gone.
        assertTrue(FileLib.fileRemove("save.dat"));
        assertFalse(FileLib.fileRemove("save.dat"));
    }
}
