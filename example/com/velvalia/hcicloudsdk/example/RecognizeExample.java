/*
 * Runs one microphone recognition from the command line: the first argument is the recognition
 * config, and the optional second is a grammar file read as UTF-8. It builds a desktop ASRRecorder
 * and gives it a listener that prints every event, result, error and chunk volume. It then starts
 * recognition and blocks on a one-count latch. The latch is released by a final result or no-voice
 * event (non-continuous mode only), by any error, or by the input thread in continuous mode. After
 * that the recorder is released.
 */
package com.velvalia.hcicloudsdk.example;

import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.pc.asr.recorder.ASRRecorder;
import com.velvalia.hcicloudsdk.recorder.ASRRecorderListener;
import com.velvalia.hcicloudsdk.recorder.RecorderEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Recognises speech from the desktop's microphone: RecognizeExample CONFIG [GRAMMAR_FILE].
 * A line typed on the input stops the recording (cancels it with continuous=yes).
 */
public final class RecognizeExample
{
    // Held here, so that the level set on it stays (the SDK logs its steps at INFO).
    private static final Logger SDK_LOG = Logger.getLogger("hcicloudsdk");

    public static void main(String[] args) throws Exception
    {
        // The level is set on the held logger, which keeps the SDK's INFO messages out of the
        // console while results are printed.
        SDK_LOG.setLevel(Level.WARNING);
        // With no argument the config is the empty string, and the same string goes to both
        // parseStringConfig here and recorder.start below.
        String config = args.length > 0 ? args[0] : "";
        // Without a second argument the grammar is null, and start then passes no grammar id to
        // the recognition thread.
        String grammar = args.length > 1
                ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) : null;
        AsrConfig asrConfig = new AsrConfig();
        asrConfig.parseStringConfig(config);
        // This is the same exact "yes" test that start() uses to pick the continuous recognition
        // thread, so the example's stopping rules match the thread actually run.
        boolean continuous = "yes".equals(asrConfig.getParam("continuous"));

        CountDownLatch over = new CountDownLatch(1);
        ASRRecorder recorder = new ASRRecorder();
        recorder.init(new ASRRecorderListener()
        {
            public void onRecorderEventStateChange(RecorderEvent event)
            {
                System.out.println("event: " + event);
                // In continuous mode a no-voice event does not end the run; only a typed line or
                // an error does.
                if (event == RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT && !continuous)
                {
                    over.countDown();
                }
            }

            public void onRecorderEventRecogFinsh(RecorderEvent event, AsrRecogResult result)
            {
                System.out.println("result: " + text(result));
                // In continuous mode each utterance's result is printed and recording goes on.
                if (!continuous)
                {
                    over.countDown();
                }
            }

            public void onRecorderEventRecogProcess(RecorderEvent event, AsrRecogResult result)
            {
                System.out.println("partial result: " + text(result));
            }

            public void onRecorderEventError(RecorderEvent event, int errorCode)
            {
                System.out.println("error: " + event + " " + errorCode);
                // Errors end the run in both modes. An init failure is reported by start() on the
                // main thread before it returns, so await() below then returns at once.
                over.countDown();
            }

            public void onRecorderRecording(byte[] voiceData, int volume)
            {
                System.out.println("volume: " + volume);
            }
        });

        // Blocks on the first line of standard input; at end of input hasNextLine is false and
        // nothing is stopped.
        Thread input = new Thread(() -> {
            if (new Scanner(System.in).hasNextLine())
            {
                if (continuous)
                {
                    // cancel() suppresses any further notifications, so no callback would release
                    // the latch; the input thread must count it down itself.
                    recorder.cancel();
                    over.countDown();
                }
                else
                {
                    // stop() lets the recorded audio be recognised, and the resulting finish
                    // callback counts the latch down.
                    recorder.stop();
                }
            }
        });
        // As a daemon, the thread still blocked on standard input does not keep the JVM alive once
        // main returns.
        input.setDaemon(true);
        input.start();

        recorder.start(config, grammar);
        over.await();
        // release() cancels anything still running, unloads the grammar and returns the recorder
        // to state 0.
        recorder.release();
    }

    private static String text(AsrRecogResult result)
    {
        // Only the first recognition item is printed; an empty item list prints as an empty
        // string.
        return result.getRecogItemList().isEmpty() ? "" : result.getRecogItemList().get(0).getText();
    }
}
