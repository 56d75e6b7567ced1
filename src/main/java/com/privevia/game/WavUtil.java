package com.privevia.game;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Pads short RIFF/WAVE data so the sound is longer than its header first claims.
 */
public class WavUtil {

  /**
   * Returns wavData unchanged when the RIFF size is 10000 or more. Otherwise it returns a copy
   * 10000 bytes longer, with both the RIFF and data sizes raised by 10000; a RIFF size of 5000
   * becomes 15000.
   */
  public static byte[] padWavFile(byte[] wavData) {
    ByteBuffer wavDataBuffer = ByteBuffer.wrap(wavData);
    wavDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
    
    // Read main chunk descriptor
    @SuppressWarnings("unused")
    int ckId = wavDataBuffer.getInt();
    int mainChunkSize = wavDataBuffer.getInt();
    if (mainChunkSize < 10000) {
      // Move back to the start
      ((Buffer) wavDataBuffer).rewind();

      // Write new chunk size to main chunk header
      wavDataBuffer.getInt();
      // wrap shares wavData, so these size writes also change the caller's array.
      wavDataBuffer.putInt(mainChunkSize+10000);
      
      // Read chunk format
      @SuppressWarnings("unused")
      int chunkName = wavDataBuffer.getInt();

      // Loop sub chunks until we find "data" chunk
      byte[] group = new byte[4];
      String subChunkName;
      int subChunkSize;
      while (true) {
        // Read subchunk name
        wavDataBuffer.get(group, 0, group.length);
        subChunkName = new String(group);
        subChunkSize = wavDataBuffer.getInt();
        
        // Stop at the data chunk
        if (subChunkName.equals("data"))
          break;

        // Continue to next sub chunk header
        ((Buffer) wavDataBuffer).position(wavDataBuffer.position()+subChunkSize);
      }

      // Overwrite sub chunk size in header
      ((Buffer) wavDataBuffer).position(wavDataBuffer.position()-4); // 4 back to get to size again
      wavDataBuffer.putInt(subChunkSize+10000);
      
      // Create new byte buffer with added 10000 bytes
      byte[] result = new byte[wavData.length+10000];

      // Copy the whole old array into the new one
      for (int i = 0; i < wavData.length; i++) {
        result[i] = wavData[i];
      }

      GameLib.logInfo("Sound", "Padded sound data since it was too short.");
      return result;
    }

    return wavData;
  }

  /**
   * The play time in milliseconds that the header gives: the "data" chunk's size over the byte
   * rate of the "fmt " chunk.
   */
  public static long getDurationMillis(byte[] wavData) {
    ByteBuffer wavDataBuffer = ByteBuffer.wrap(wavData);
    wavDataBuffer.order(ByteOrder.LITTLE_ENDIAN);

    // Skip the main chunk descriptor and format
    ((Buffer) wavDataBuffer).position(12);

    byte[] group = new byte[4];
    int byteRate = 0;
    while (true) {
      wavDataBuffer.get(group, 0, group.length);
      String subChunkName = new String(group);
      int subChunkSize = wavDataBuffer.getInt();

      if (subChunkName.equals("data"))
        return (byteRate > 0) ? subChunkSize * 1000L / byteRate : 0;

      // The byte rate follows the audio format, channel count and sample rate
      if (subChunkName.equals("fmt "))
        byteRate = wavDataBuffer.getInt(wavDataBuffer.position() + 8);

      ((Buffer) wavDataBuffer).position(wavDataBuffer.position()+subChunkSize);
    }
  }
}
