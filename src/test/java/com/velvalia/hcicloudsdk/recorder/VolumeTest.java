package com.velvalia.hcicloudsdk.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VolumeTest
{
    /** 16-bit little-endian samples alternating between +amplitude and -amplitude. */
    private static byte[] square(int amplitude)
    {
        // 640 bytes is 320 samples, and the sign alternates on every sample.
        byte[] data = new byte[640];
        for (int i = 0; i < data.length; i += 2)
        {
            int sample = (i / 2) % 2 == 0 ? amplitude : -amplitude;
            // Low byte first, then the high byte; the casts keep the two's-complement bits, so a
            // negative amplitude is stored as its 16-bit pattern.
            data[i] = (byte) sample;
            data[i + 1] = (byte) (sample >> 8);
        }
        return data;
    }

    @Test
    public void volumeRisesFromSilenceToTenAtFullScale()
    {
        assertEquals(0, Volume.calculateVolume(new byte[640], 16));
        int quiet = Volume.calculateVolume(square(1000), 16);
        int loud = Volume.calculateVolume(square(8000), 16);
        assertTrue(0 < quiet && quiet < loud && loud < 10);
        // 32767 is the largest 16-bit sample, so a full-scale square wave must reach the top of
        // the 0..10 scale.
        assertEquals(10, Volume.calculateVolume(square(32767), 16));
    }

    @Test
    public void samplesAreLittleEndianAndAnOddTrailingByteIsIgnored()
    {
        byte[] loud = square(0x4000);
        byte[] swapped = new byte[loud.length + 1];
        // Swapping each pair turns 0x4000 into 0x0040 and -0x4000 into 0x00C0, so read
        // little-endian the swapped data alternates 64 and 192 and must come out more than 3 steps
        // quieter.
        for (int i = 0; i < loud.length; i += 2)
        {
            swapped[i] = loud[i + 1];
            swapped[i + 1] = loud[i];
        }
        // The 641st byte cannot complete a sample; the comparison must still hold with it present.
        swapped[loud.length] = 127;
        assertTrue(Volume.calculateVolume(loud, 16) > Volume.calculateVolume(swapped, 16) + 3);
    }
}
