/*
 * Binds the shared recorder to desktop audio input by wrapping PcAudioRecorder in a
 * BufferedAudioRecorder.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder;
import com.velvalia.hcicloudsdk.recorder.BufferedAudioRecorder;

/**
 * PC 录音机
 */
public class ASRRecorder extends ASRCommonRecorder
{
    public ASRRecorder()
    {
        super(new BufferedAudioRecorder(new PcAudioRecorder()));
    }
}
