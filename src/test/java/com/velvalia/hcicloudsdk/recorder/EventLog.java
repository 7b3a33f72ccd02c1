package com.velvalia.hcicloudsdk.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;

import javax.sound.sampled.AudioSystem;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests' listener: logs each event as "NAME" or "NAME:text" / "NAME:code" (chunks apart),
 * reads the tests' speech and checks the device recorders' leading silence.
 */
public class EventLog implements ASRRecorderListener
{
    public final List<String> events = new ArrayList<String>();
    public final List<Integer> volumes = new ArrayList<Integer>();
    public final ByteArrayOutputStream recorded = new ByteArrayOutputStream();

    public static String grammar() throws Exception
    {
        return new String(EventLog.class.getResourceAsStream("/phrases.txt").readAllBytes(),
                StandardCharsets.UTF_8);
    }

    /** The PCM of a test WAV file. */
    public static byte[] speech(String name) throws Exception
    {
        return AudioSystem.getAudioInputStream(new BufferedInputStream(
                EventLog.class.getResourceAsStream("/" + name + ".wav"))).readAllBytes();
    }

    /**
     * Starts a device recorder fed loud audio twice, stopped but not released between (as after a
     * failed start), and checks that each start silences its first 5 frames (1600 bytes at 16 kHz).
     */
    public static void assertEachStartSilences(AudioRecorderInterface device)
    {
        for (int session = 0; session < 2; session++)
        {
            device.initRecorder("pcm16k16bit");
            device.startRecorder();
            byte[] chunk = new byte[1600];
            assertEquals(1600, device.read(chunk, 0, chunk.length));
            assertArrayEquals(new byte[1600], chunk);
            device.stopRecorder();
        }
    }

    private synchronized void log(String entry)
    {
        events.add(entry.replace("RECORDER_EVENT_", ""));
        notifyAll();
    }

    /** Waits until an event starting with prefix is logged count times; returns the events. */
    public synchronized List<String> await(String prefix, int count) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 60000;
        while (events.stream().filter(e -> e.startsWith(prefix)).count() < count
                && System.currentTimeMillis() < end)
        {
            wait(100);
        }
        return snapshot();
    }

    public synchronized List<String> snapshot()
    {
        return new ArrayList<String>(events);
    }

    private static String text(AsrRecogResult result)
    {
        return result.getRecogItemList().isEmpty() ? "" : result.getRecogItemList().get(0).getText();
    }

    public void onRecorderEventStateChange(RecorderEvent event)
    {
        log(event.name());
    }

    public void onRecorderEventRecogFinsh(RecorderEvent event, AsrRecogResult result)
    {
        log(event.name() + ":" + text(result));
    }

    public void onRecorderEventRecogProcess(RecorderEvent event, AsrRecogResult result)
    {
        log(event.name() + ":" + text(result));
    }

    public void onRecorderEventError(RecorderEvent event, int errorCode)
    {
        log(event.name() + ":" + errorCode);
    }

    public synchronized void onRecorderRecording(byte[] voiceData, int volume)
    {
        volumes.add(volume);
        recorded.write(voiceData, 0, voiceData.length);
    }
}
