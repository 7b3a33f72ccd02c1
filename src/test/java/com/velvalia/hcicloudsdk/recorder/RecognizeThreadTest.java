/*
 * Drives ContinuousRecognizeThread and NonContinuousRecognizeThread against a scripted
 * AudioRecorderInterface that logs each call by name, then compares that call log and the events
 * in an EventLog. Each test builds the same chain: a Device, an ASRCommonRecorder initialised with
 * the log, then a thread whose init takes a config string. run is called directly when nothing has
 * to interrupt it, and on its own Thread when the test must cancel it midway. Engine failures are
 * provoked through the static HciCloudAsr calls, such as stopping the thread's session before it
 * runs.
 */
package com.velvalia.hcicloudsdk.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.Session;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * The recognition threads' error and restart paths, on a device that logs its calls.
 */
public class RecognizeThreadTest
{
    /** Gives the chunks in turn, then `after` on every read, 10 ms apart. */
    private static final class Device implements AudioRecorderInterface
    {
        /**
         * Synchronized because the recognition thread appends while the test thread polls it;
         * tests copy it before taking a subList so later appends cannot disturb the check.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        private final Deque<byte[]> chunks;
        private final byte[] after;

        Device(byte[] after, byte[]... chunks)
        {
            this.after = after;
            this.chunks = new ArrayDeque<byte[]>(Arrays.asList(chunks));
        }

        public int initRecorder(String audioFormat)
        {
            calls.add("init");
            return 16000;
        }

        public int read(byte[] audioData, int offsetInBytes, int sizeInBytes)
        {
            calls.add("read");
            // Once the scripted chunks are used up, every read returns the same after array;
            // sizeInBytes is not consulted, so arraycopy throws if audioData has less room than
            // the chunk.
            byte[] chunk = chunks.isEmpty() ? after : chunks.poll();
            System.arraycopy(chunk, 0, audioData, offsetInBytes, chunk.length);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // The chunk has already been copied, yet an interrupt in the pacing sleep reports
                // -1 instead of its length.
                return -1;
            }
            return chunk.length;
        }

        public void startRecorder()
        {
            calls.add("start");
        }

        public void stopRecorder()
        {
            calls.add("stop");
        }

        public void releaseRecorder()
        {
            calls.add("release");
        }
    }

    /** ms of 16 kHz audio: a square wave loud enough to be voice, or silence. */
    private static byte[] audio(int ms, boolean voice)
    {
        // 16 kHz 16-bit mono is 32 bytes per ms, so audio(100, ...) gives 3200 bytes.
        byte[] pcm = new byte[ms * 32];
        // Each 4-byte step writes two little-endian samples; when voice is false the loop never
        // runs and the array stays all zero.
        for (int i = 0; voice && i < pcm.length; i += 4)
        {
            pcm[i] = (byte) 0xb8; // 3000
            pcm[i + 1] = 0x0b;
            pcm[i + 2] = 0x48; // -3000
            pcm[i + 3] = (byte) 0xf4;
        }
        return pcm;
    }

    private static byte[] join(byte[] first, byte[] second)
    {
        // copyOf pads the first array with zeros to the joint length; the second then fills that
        // tail.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    @Test
    public void aFailedVoiceCheckStartStopsTheRecorder()
    {
        // Both thread kinds must take the same failure path with the same recorder calls.
        for (boolean continuous : new boolean[] {false, true})
        {
            Device device = new Device(audio(100, false));
            EventLog log = new EventLog();
            ASRCommonRecorder recorder = new ASRCommonRecorder(device);
            recorder.init(log);
            RecognizeThread thread = continuous ? new ContinuousRecognizeThread(recorder, device)
                    : new NonContinuousRecognizeThread(recorder, device);
            assertEquals(0, thread.init("realtime=no", null));
            // Stops the session behind the thread's back: in the stub HciCloudAsr any call with an
            // unknown session id returns HCI_ERR_SESSION_INVALID.
            HciCloudAsr.hciAsrSessionStop(thread.mSession);
            thread.run();
            // Exactly one event, the engine error carrying that code, so no other event may be
            // reported on this path.
            assertEquals(Arrays.asList("ENGINE_ERROR:" + HciCloudAsr.HCI_ERR_SESSION_INVALID), log.snapshot());
            // No read appears, so recording ends before the first chunk, yet stop and release
            // still follow start, each once.
            assertEquals(Arrays.asList("init", "start", "stop", "release"), device.calls);
        }
    }

    @Test
    public void continuousRealtimeCancelEndsTheReading() throws Exception
    {
        Device device = new Device(audio(100, false));
        ASRCommonRecorder recorder = new ASRCommonRecorder(device);
        recorder.init(new EventLog());
        RecognizeThread thread = new ContinuousRecognizeThread(recorder, device);
        // In the stub's realtime branch a silent stream never yields a voice end (the head limit
        // is off there), so hciAsrRecog keeps answering 211 and reading only ends through cancel.
        thread.init("continuous=yes,realtime=yes", null);
        Thread runner = new Thread(thread);
        runner.start();
        // Cancels only after reading has begun, so the cancel lands inside the read loop.
        while (!device.calls.contains("read"))
        {
            Thread.sleep(10);
        }
        thread.cancel();
        runner.join(5000);
        assertFalse(runner.isAlive());
        List<String> calls = new ArrayList<String>(device.calls);
        // The call log must end with a read, then stop and release: cancel ends the loop and
        // recording is still shut down in order.
        assertEquals(Arrays.asList("read", "stop", "release"), calls.subList(calls.size() - 3, calls.size()));
        // A second stop from any path would fail here.
        assertEquals(1, Collections.frequency(calls, "stop"));
    }

    @Test
    public void continuousVoiceCheckStopsSkippedSessionsAndListensAgain() throws Exception
    {
        // No voice in the first 300 ms; then a voice that begins and ends within one chunk, which
        // is not recognised; then a voice that goes on.
        Device device = new Device(audio(100, true), audio(500, false),
                join(audio(100, true), audio(400, false)));
        EventLog log = new EventLog();
        ASRCommonRecorder recorder = new ASRCommonRecorder(device);
        recorder.init(log);
        RecognizeThread thread = new ContinuousRecognizeThread(recorder, device);
        // In the stub's VoiceDetector, vadHead=300 is 30 frames of 10 ms and vadTail=50 is 5
        // frames: the 500 ms of silence ends the check with no voice after 300 ms, and the 100 ms
        // voice ends it after 5 silent frames within the same chunk.
        thread.init("realtime=no,vadHead=300,vadTail=50", null);
        // Kept so the end can show that the thread stopped it: stopping it again must find no
        // session.
        Session first = thread.mSession;
        Thread runner = new Thread(thread);
        runner.start();
        // The events up to the first HAVING_VOICE must be exactly these three in order, so the
        // voice that began and ended within one chunk adds none.
        assertEquals(Arrays.asList("BEGIN_RECORD", "NO_VOICE_INPUT", "HAVING_VOICE"), log.await("HAVING_VOICE", 1));
        thread.cancel();
        runner.join(5000);
        assertFalse(runner.isAlive());
        assertEquals(HciCloudAsr.HCI_ERR_SESSION_INVALID, HciCloudAsr.hciAsrSessionStop(first));
    }
}
