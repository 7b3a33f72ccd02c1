/*
 * Unit tests of BufferedAudioRecorder over a fake device. Reads fail with -1 before start and
 * after stop. Every device byte comes through in order even when the device gets far ahead of the
 * reader, and a drained buffer gives 0. A device read error makes read return -1.
 */
package com.velvalia.hcicloudsdk.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class BufferedAudioRecorderTest
{
    /** Gives `total` counting bytes in chunks, then nothing; -1 from the start when failing. */
    private static final class CountingRecorder implements AudioRecorderInterface
    {
        /**
         * The number of bytes the fake device gives before it only returns 0.
         */
        private final int total;
        private final boolean failing;
        private int produced = 0;

        CountingRecorder(int total, boolean failing)
        {
            this.total = total;
            this.failing = failing;
        }

        public int initRecorder(String audioFormat)
        {
            // The chunk size used below is whatever the wrapper's initRecorder returns for this
            // device.
            return 10000;
        }

        public int read(byte[] audioData, int offsetInBytes, int sizeInBytes)
        {
            if (failing)
            {
                return -1;
            }
            // Reads are clamped to what remains, so after total bytes every read returns 0.
            int n = Math.min(sizeInBytes, total - produced);
            for (int i = 0; i < n; i++)
            {
                // Bytes cycle through 0..250; the period 251 does not divide power-of-two chunk
                // sizes, so a lost, repeated or reordered chunk would break the pattern.
                audioData[offsetInBytes + i] = (byte) (produced++ % 251);
            }
            return n;
        }

        public void startRecorder()
        {
        }

        public void stopRecorder()
        {
        }

        public void releaseRecorder()
        {
        }
    }

    @Test
    public void bufferGrowsAndHandsOnEveryByteInOrder() throws Exception
    {
        // More than the 512 KB buffer holds, written before any of it is read.
        int total = 700 * 1024;
        BufferedAudioRecorder recorder = new BufferedAudioRecorder(new CountingRecorder(total, false));
        byte[] chunk = new byte[recorder.initRecorder(null)];
        // Before startRecorder the wrapper has nothing to read and returns -1.
        assertEquals(-1, recorder.read(chunk, 0, chunk.length));
        recorder.startRecorder();
        // The pause lets the device be drained into the buffer before the first read, so the
        // buffer must grow.
        Thread.sleep(500);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Reading stops at total bytes or at the first read that returns 0 or less.
        for (int n; read.size() < total && (n = recorder.read(chunk, 0, chunk.length)) > 0;)
        {
            read.write(chunk, 0, n);
        }
        byte[] expected = new byte[total];
        for (int i = 0; i < total; i++)
        {
            expected[i] = (byte) (i % 251);
        }
        assertArrayEquals(expected, read.toByteArray());
        // Once drained but still started, read returns 0 rather than -1.
        assertEquals(0, recorder.read(chunk, 0, chunk.length));
        recorder.stopRecorder();
        // After stopRecorder, read fails with -1.
        assertEquals(-1, recorder.read(chunk, 0, chunk.length));
        // A start without a new initRecorder has no loader to start, and read() still fails.
        recorder.startRecorder();
        assertEquals(-1, recorder.read(chunk, 0, chunk.length));
        recorder.releaseRecorder();
    }

    @Test
    public void aDeviceReadErrorMakesReadFail() throws Exception
    {
        BufferedAudioRecorder recorder = new BufferedAudioRecorder(new CountingRecorder(0, true));
        byte[] chunk = new byte[recorder.initRecorder(null)];
        recorder.startRecorder();
        // The pause gives the wrapper time to hit the device's -1 before read is called.
        Thread.sleep(200);
        assertEquals(-1, recorder.read(chunk, 0, chunk.length));
        recorder.releaseRecorder();
    }
}
