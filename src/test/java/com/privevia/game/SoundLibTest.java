/*
 * Exercises SoundLib against Robolectric's SoundPool and MediaPlayer shadows, with the main
 * looper's clock standing in for playback time. Sound effects are built as WAV byte arrays,
 * loaded, played and timed by idling the looper; music is loaded as MP3 bytes, cached as files in
 * the app's cache dir and played through MediaPlayer. launch runs before each test, starting the
 * activity and installing the MediaPlayer hooks before any sound call.
 */
package com.privevia.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import com.zenradex.niko.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundLibTest
{
    private ActivityController<?> mController;
    private List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

    @Before
    public void launch()
    {
        mController = Engine.launch();
        // Every data source reports 1000 ms of duration and no preparation delay, which the music
        // timings below count on.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1000, 0));
        // Players are recorded in creation order, so mPlayers.get(0) is the first MP3 played and
        // get(1) the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    /** A mono 8-bit WAV at 1000 bytes a second with the given number of data bytes. */
    private static byte[] wav(int dataBytes)
    {
        // Canonical 44-byte header: the RIFF size is the file length minus 8, the fmt chunk is 16
        // bytes of PCM (format 1, 1 channel, 1000 samples a second, 1000 bytes a second, 1-byte
        // blocks, 8 bits), then the data size; the data bytes stay zero.
        ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(1000).putInt(1000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(dataBytes);
        return b.array();
    }

    @Test
    public void soundEffectsArePaddedPlayedThroughThePoolAndStopped()
    {
        SoundLib.initSound();
        byte[] data = wav(1000);
        int handle = SoundLib.loadSound(data);
        // loadSound is expected to rewrite the header in the caller's array: with 1000 data bytes
        // both size fields grow by 10000, giving 11036 at offset 4 (RIFF size) and 11000 at offset
        // 40 (data size).
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(36 + 1000 + 10000, header.getInt(4));
        assertEquals(1000 + 10000, header.getInt(40));

        SoundLib.playSound(handle, 1);
        String path = new File(GameLib.mContext.getCacheDir(), "tempsound.wav").getAbsolutePath();
        // The effect is expected to reach the pool through the file tempsound.wav in the cache
        // dir, played once.
        assertEquals(1, shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundLib.class, "mSoundPool")).getPathPlaybacks(path).size());
        assertTrue(SoundLib.isSoundPlaying(handle));
        // 11000 data bytes at 1000 bytes a second last 11 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(SoundLib.isSoundPlaying(handle));
        // Twelve seconds in all is past the 11 s length, so the effect must have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(SoundLib.isSoundPlaying(handle));

        // A loop count of 0 is expected to keep playing: still playing after 60 s, until stopSound
        // ends it at once.
        SoundLib.playSound(handle, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(SoundLib.isSoundPlaying(handle));
        SoundLib.stopSound(handle);
        assertFalse(SoundLib.isSoundPlaying(handle));
    }

    @Test
    public void playingAnUnknownSoundIsLoggedNotThrown()
    {
        SoundLib.initSound();
        SoundLib.playSound(12345, 1);
        // The bad handle must not throw; the second GL2JNILib log entry is expected to carry the
        // failure message.
        assertTrue(ShadowLog.getLogsForTag("GL2JNILib").get(1).msg.startsWith("Exception when playing sound"));
    }

    @Test
    public void musicIsCachedByNameAndReusedWhenTheLengthMatches() throws IOException
    {
        SoundLib.loadMp3("music/theme.mp3", "first".getBytes());
        // The cache file name is the asset path with the slash turned into an underscore.
        File cached = new File(GameLib.mContext.getCacheDir(), "music_theme.mp3");
        assertArrayEquals("first".getBytes(), Files.readAllBytes(cached.toPath()));

        // Same length as the cached file (5 bytes), so the file is reused and keeps "first"; the
        // 6-byte "longer" differs in length and is written out, so the content itself is never
        // compared.
        SoundLib.loadMp3("music/theme.mp3", "other".getBytes());
        assertArrayEquals("first".getBytes(), Files.readAllBytes(cached.toPath()));
        SoundLib.loadMp3("music/theme.mp3", "longer".getBytes());
        assertArrayEquals("longer".getBytes(), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void musicPlaysItsCountFollowsTheActivityAndStopsOnlyForItsOwnHandle()
    {
        int theme = SoundLib.loadMp3("theme.mp3", "theme".getBytes());
        int menu = SoundLib.loadMp3("menu.mp3", "menu".getBytes());

        SoundLib.playMp3(theme, 3);
        MediaPlayer player = mPlayers.get(0);
        assertTrue(SoundLib.isMp3Playing(theme));
        assertFalse(SoundLib.isMp3Playing(menu));
        // Stopping a different handle must leave the playing theme alone.
        SoundLib.stopMp3(menu);
        assertTrue(player.isPlaying());

        // Pausing the activity is expected to pause the player, and resuming to restart it.
        mController.pause();
        assertFalse(player.isPlaying());
        mController.resume();
        assertTrue(player.isPlaying());

        // 1000 ms a play: two restarts, then stopped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(SoundLib.isMp3Playing(theme));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(SoundLib.isMp3Playing(theme));

        SoundLib.playMp3(menu, 0);
        // A count of 0 is expected to become a looping player rather than counted restarts.
        assertTrue(mPlayers.get(1).isLooping());
        SoundLib.stopMp3(menu);
        assertFalse(SoundLib.isMp3Playing(menu));
    }

    @Test
    public void releasedMusicStopsAndItsHandleNoLongerResolves()
    {
        int theme = SoundLib.loadMp3("theme.mp3", "theme".getBytes());
        SoundLib.playMp3(theme, 0);
        SoundLib.releaseMp3(theme);

        assertFalse(mPlayers.get(0).isPlaying());
        try
        {
            // After release the handle is expected to resolve to nothing, surfacing as a
            // NullPointerException.
            SoundLib.playMp3(theme, 0);
            fail("a released handle still resolves");
        }
        catch (NullPointerException expected)
        {
        }
    }

    @Test
    public void openSLIsCreatedByNative()
    {
        Engine.clear();
        // openSLCreate is expected to go to the native side, which logs the call, and to return 0.
        assertEquals(0, SoundLib.openSLCreate());
        assertEquals("[openSLCreate()]", Engine.calls().toString());
    }
}
