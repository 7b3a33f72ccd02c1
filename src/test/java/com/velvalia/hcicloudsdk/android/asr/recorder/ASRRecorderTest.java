/*
 * End-to-end tests of the Android ASRRecorder. Robolectric's ShadowAudioRecord is fed test speech
 * at real-time pace, and an EventLog listener records every event. setUp makes the recorder idle,
 * and tearDown releases it and clears the audio source. The tests cover realtime and voice-check
 * endings, silence, continuous mode with cancel, stop, cancel, grammars, 8 kHz audio, chunk
 * contents with volumes, and the device recorder's own leading silence.
 */
package com.velvalia.hcicloudsdk.android.asr.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvalia.hcicloudsdk.recorder.EventLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Recognition through the Android ASRRecorder, with Robolectric's AudioRecord fed the tests' speech.
 */
@RunWith(RobolectricTestRunner.class)
public class ASRRecorderTest
{
    private final EventLog log = new EventLog();
    private final ASRRecorder recorder = new ASRRecorder();

    /**
     * Plays one PCM buffer at the pace of 16-bit mono audio, then endless silence.
     */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource
    {
        private final byte[] pcm;
        private final int sampleRate;
        private int position = 0;

        Microphone(byte[] pcm, int sampleRate)
        {
            this.pcm = pcm;
            this.sampleRate = sampleRate;
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking)
        {
            try
            {
                // Sleeps for the time size bytes take to record. For example, 3200 bytes at 16000
                // Hz is 3200*1000/32000 = 100 ms. An interrupt ends the read with 0 bytes.
                Thread.sleep(size * 1000L / (sampleRate * 2));
            }
            catch (InterruptedException e)
            {
                return 0;
            }
            // The buffer is zeroed first so anything past the end of the speech reads as silence.
            // Clamping from keeps the copy length at zero or more: with 1000 bytes of speech and
            // position 1200, from is 1000 and nothing is copied.
            Arrays.fill(buffer, offset, offset + size, (byte) 0);
            int from = Math.min(position, pcm.length);
            System.arraycopy(pcm, from, buffer, offset, Math.min(size, pcm.length - from));
            // The full size is always reported and the position always advances, so the recorder
            // never sees an end of input.
            position += size;
            return size;
        }
    }

    /** The microphone says the segments ("" is a second of silence), paced, then silence. */
    private void speak(int sampleRate, String... segments) throws Exception
    {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        for (String segment : segments)
        {
            // An empty segment is sampleRate*2 zero bytes, one second of 16-bit mono silence
            // (32000 bytes at 16 kHz).
            audio.write(segment.isEmpty() ? new byte[sampleRate * 2] : EventLog.speech(segment));
        }
        byte[] pcm = audio.toByteArray();
        // Robolectric asks the provider on each read: each AudioRecord keeps its microphone.
        Map<AudioRecord, Microphone> microphones = new ConcurrentHashMap<AudioRecord, Microphone>();
        // computeIfAbsent gives each new AudioRecord its own Microphone starting at the beginning
        // of the speech, while repeated reads on one AudioRecord continue where they left off.
        ShadowAudioRecord.setSourceProvider(
                audioRecord -> microphones.computeIfAbsent(audioRecord, r -> new Microphone(pcm, sampleRate)));
    }

    /** Waits until the recognition thread has set the recorder idle. */
    private void awaitIdle() throws InterruptedException
    {
        // Polls up to 600 times at 50 ms, about 30 seconds, before the assert fails.
        for (int i = 0; i < 600 && recorder.getRecorderState() != 1; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(1, recorder.getRecorderState());
    }

    @Before
    public void setUp()
    {
        // init sets state 1; without it start would refuse to run.
        recorder.init(log);
    }

    @After
    public void tearDown()
    {
        // release cancels any recognition still running, and clearing the source keeps this test's
        // provider out of the next test.
        recorder.release();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void realtimeUtteranceEndsAtTheEngineAndGivesTheFinalResult() throws Exception
    {
        speak(16000, "open_the_door");
        recorder.start("realtime=yes", EventLog.grammar());
        // In realtime mode a partial result arrives before BEGIN_RECOGNIZE, and no HAVING_VOICE or
        // END_RECORD is logged.
        assertEquals(Arrays.asList("BEGIN_RECORD", "RECOGNIZE_PROCESS:open the door", "BEGIN_RECOGNIZE",
                "RECOGNIZE_COMPLETE:open the door"), log.await("RECOGNIZE_COMPLETE", 1));
        awaitIdle();
    }

    @Test
    public void voiceCheckFindsTheVoiceAndRecognisesIt() throws Exception
    {
        // A second of silence comes before the speech, so the voice check must find where the
        // voice starts.
        speak(16000, "", "turn_on_the_light");
        recorder.start("realtime=no", EventLog.grammar());
        assertEquals(Arrays.asList("BEGIN_RECORD", "HAVING_VOICE", "END_RECORD", "BEGIN_RECOGNIZE",
                "RECOGNIZE_COMPLETE:turn on the light"), log.await("RECOGNIZE_COMPLETE", 1));
        awaitIdle();
    }

    @Test
    public void silenceOnlyGivesNoVoiceInputAndNoRecognition() throws Exception
    {
        speak(16000);
        // With no segments the microphone gives only silence; the recorder reports NO_VOICE_INPUT,
        // returns to idle and starts no recognition.
        recorder.start("realtime=no,vadHead=1000", EventLog.grammar());
        log.await("NO_VOICE_INPUT", 1);
        awaitIdle();
        assertEquals(Arrays.asList("BEGIN_RECORD", "NO_VOICE_INPUT"), log.snapshot());
    }

    @Test
    public void continuousGivesAResultPerUtteranceUntilCancelled() throws Exception
    {
        // Both realtime modes run on the same recorder, each with a fresh log, a re-init and a new
        // audio source.
        for (String mode : new String[] {"yes", "no"})
        {
            EventLog modeLog = new EventLog();
            speak(16000, "open_the_door", "", "call_my_mother");
            recorder.init(modeLog);
            recorder.start("continuous=yes,realtime=" + mode, EventLog.grammar());
            // Only the two RECOGNIZE_COMPLETE entries are compared; other events in between are
            // ignored.
            List<String> results = modeLog.await("RECOGNIZE_COMPLETE", 2).stream()
                    .filter(e -> e.startsWith("RECOGNIZE_COMPLETE")).collect(Collectors.toList());
            assertEquals(modeLog.snapshot().toString(), Arrays.asList("RECOGNIZE_COMPLETE:open the door",
                    "RECOGNIZE_COMPLETE:call my mother"), results);
            // After cancel the log must not grow for 1.5 s, its last entry must be END_RECORD and
            // the state must be idle.
            recorder.cancel();
            int events = modeLog.snapshot().size();
            Thread.sleep(1500);
            List<String> after = modeLog.snapshot();
            assertEquals(mode, "END_RECORD", after.get(events - 1));
            assertEquals(mode, events, after.size());
            assertEquals(1, recorder.getRecorderState());
        }
    }

    @Test
    public void stopRecognisesWhatWasSaidSoFar() throws Exception
    {
        // The long speech keeps recording going, so the end of the recording comes from stop().
        speak(16000, "open_the_door", "call_my_mother", "call_my_mother", "call_my_mother");
        recorder.start("realtime=no,vadTail=2000", EventLog.grammar());
        log.await("HAVING_VOICE", 1);
        Thread.sleep(1000);
        long stopped = System.currentTimeMillis();
        recorder.stop();
        List<String> events = log.await("RECOGNIZE_COMPLETE", 1);
        // The result has to arrive within 4 s of stop, and any non-empty text is accepted because
        // only part of the speech was heard.
        assertTrue(System.currentTimeMillis() - stopped < 4000);
        assertEquals(Arrays.asList("BEGIN_RECORD", "HAVING_VOICE", "END_RECORD", "BEGIN_RECOGNIZE"),
                events.subList(0, 4));
        assertTrue(events.get(4), events.get(4).matches("RECOGNIZE_COMPLETE:.+"));
        awaitIdle();
    }

    @Test
    public void cancelDropsTheRecognitionAndReportsNothingMore() throws Exception
    {
        speak(16000, "open_the_door");
        recorder.start("realtime=no", EventLog.grammar());
        log.await("HAVING_VOICE", 1);
        recorder.cancel();
        // The state is idle as soon as cancel returns. The 3 s wait then shows that the
        // recognition thread reports nothing more.
        assertEquals(1, recorder.getRecorderState());
        Thread.sleep(3000);
        assertEquals(Arrays.asList("BEGIN_RECORD", "HAVING_VOICE"), log.snapshot());
    }

    @Test
    public void grammarConstrainsTheResultAndAnEmptyOneFails() throws Exception
    {
        speak(16000, "call_my_mother");
        // An empty grammar, unlike null, still goes through the grammar loader; the log shows
        // BEGIN_RECORD and then ENGINE_ERROR with code 2.
        recorder.start("realtime=yes", "");
        assertEquals(Arrays.asList("BEGIN_RECORD", "ENGINE_ERROR:2"), log.await("ENGINE_ERROR", 1));
        // The wait for idle is needed because start refuses to run unless the state is 1.
        awaitIdle();
        // A two-line inline grammar must give the phrase that was spoken.
        recorder.start("realtime=no", "open the door\ncall my mother");
        List<String> events = log.await("RECOGNIZE_COMPLETE", 1);
        assertEquals("RECOGNIZE_COMPLETE:call my mother", events.get(events.size() - 1));
    }

    @Test
    public void recognises8kHzAudio() throws Exception
    {
        speak(8000, "turn_on_the_light_8k");
        recorder.start("realtime=no,audioFormat=pcm8k16bit", EventLog.grammar());
        // Index 4 is the fifth event, after BEGIN_RECORD, HAVING_VOICE, END_RECORD and
        // BEGIN_RECOGNIZE.
        assertEquals("RECOGNIZE_COMPLETE:turn on the light", log.await("RECOGNIZE_COMPLETE", 1).get(4));
    }

    @Test
    public void listenerGetsEachChunkWithItsVolume() throws Exception
    {
        speak(16000, "open_the_door");
        recorder.start("realtime=yes", EventLog.grammar());
        log.await("RECOGNIZE_COMPLETE", 1);
        byte[] said = EventLog.speech("open_the_door");
        byte[] recorded = log.recorded.toByteArray();
        // The recorder silences its first 5 frames (1600 bytes); the rest is the speech as said.
        assertTrue(recorded.length > said.length);
        assertTrue(Arrays.equals(Arrays.copyOfRange(said, 1600, said.length),
                Arrays.copyOfRange(recorded, 1600, said.length)));
        // At least one chunk's volume lies in 1..10, and the last chunk, recorded in silence, has
        // volume 0.
        assertTrue(log.volumes.stream().anyMatch(v -> v > 0 && v <= 10));
        assertEquals(0, (int) log.volumes.get(log.volumes.size() - 1));
    }

    @Test
    public void eachStartSilencesTheFirstFramesAndAReInitReleasesTheOldRecorder() throws Exception
    {
        // 32000 bytes of 0x40 is one second of non-silent 16 kHz audio, so any zeros read must
        // come from the device recorder.
        byte[] loud = new byte[32000];
        Arrays.fill(loud, (byte) 0x40);
        List<AudioRecord> records = new java.util.ArrayList<AudioRecord>();
        Microphone microphone = new Microphone(loud, 16000);
        // Every AudioRecord the device creates is collected, and all of them share one microphone.
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            records.add(audioRecord);
            return microphone;
        });
        AndroidAudioRecorder device = new AndroidAudioRecorder();
        EventLog.assertEachStartSilences(device);
        // After the second session the first AudioRecord is uninitialised, so re-initialising
        // released it.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(0).getState());
        device.releaseRecorder();
    }
}
