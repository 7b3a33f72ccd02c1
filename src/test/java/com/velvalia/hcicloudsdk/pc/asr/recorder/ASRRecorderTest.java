/*
 * Desktop tests in which PcAudioRecorder reads the WAV file named by the system property
 * microphone.file. With a speech file the full event sequence is checked; without the property, a
 * device error is expected. A generated loud file checks the leading silence. The property is
 * JVM-wide, so each test sets or clears it itself.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import static org.junit.Assert.assertEquals;

import com.velvalia.hcicloudsdk.recorder.EventLog;

import org.junit.Test;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

/**
 * Recognition through the desktop ASRRecorder and PcAudioRecorder, with the microphone stand-in
 * playing a test WAV file.
 */
public class ASRRecorderTest
{
    @Test
    public void recognisesWhatTheMicrophoneSays() throws Exception
    {
        System.setProperty("microphone.file",
                new File(getClass().getResource("/call_my_mother.wav").toURI()).getPath());
        EventLog log = new EventLog();
        ASRRecorder recorder = new ASRRecorder();
        recorder.init(log);
        recorder.start("realtime=no", EventLog.grammar());
        assertEquals(Arrays.asList("BEGIN_RECORD", "HAVING_VOICE", "END_RECORD", "BEGIN_RECOGNIZE",
                "RECOGNIZE_COMPLETE:call my mother"), log.await("RECOGNIZE_COMPLETE", 1));
        // Releasing stops the recorder, since this test has no tearDown.
        recorder.release();
    }

    @Test
    public void reportsADeviceErrorWithoutAMicrophone() throws Exception
    {
        System.clearProperty("microphone.file");
        EventLog log = new EventLog();
        ASRRecorder recorder = new ASRRecorder();
        recorder.init(log);
        recorder.start("realtime=no", null);
        // Without a microphone file, start leads only to DEVICE_ERROR with code 0: no BEGIN_RECORD
        // and no recognition.
        assertEquals(Arrays.asList("DEVICE_ERROR:0"), log.await("DEVICE_ERROR", 1));
        // The recorder returns to idle after the device error, so a later start is accepted.
        assertEquals(1, recorder.getRecorderState());
    }

    @Test
    public void eachStartSilencesTheFirstFrames() throws Exception
    {
        byte[] loud = new byte[32000];
        Arrays.fill(loud, (byte) 0x40);
        File wav = File.createTempFile("loud", ".wav");
        wav.deleteOnExit();
        // The format is 16000 Hz, 16-bit, mono, signed, little-endian; 16000 frames is 32000
        // bytes, one second of loud audio.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(loud),
                new AudioFormat(16000, 16, 1, true, false), 16000), AudioFileFormat.Type.WAVE, wav);
        System.setProperty("microphone.file", wav.getPath());
        PcAudioRecorder device = new PcAudioRecorder();
        EventLog.assertEachStartSilences(device);
        device.releaseRecorder();
    }
}
