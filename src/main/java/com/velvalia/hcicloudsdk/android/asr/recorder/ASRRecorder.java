/*
 * Binds the shared recorder to Android audio input by wrapping AndroidAudioRecorder in a
 * BufferedAudioRecorder.
 */
package com.velvalia.hcicloudsdk.android.asr.recorder;

import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder;
import com.velvalia.hcicloudsdk.recorder.BufferedAudioRecorder;

/**
 * Android 录音机
 */
public class ASRRecorder extends ASRCommonRecorder
{
    public ASRRecorder()
    {
        super(new BufferedAudioRecorder(new AndroidAudioRecorder()));
    }
}
