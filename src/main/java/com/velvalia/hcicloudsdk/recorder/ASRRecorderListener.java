/*
 * Callbacks the recorder calls through its notify methods: state events, partial and final
 * results, errors with a code, and each recorded chunk with its volume. They can arrive on the
 * caller's thread (an init error inside start) or on a recognition thread.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;

/**
 * 录音机回调接口，由应用实现
 */
public interface ASRRecorderListener
{
    void onRecorderEventStateChange(RecorderEvent recorderEvent);

    void onRecorderEventRecogFinsh(RecorderEvent recorderEvent, AsrRecogResult recogResult);

    void onRecorderEventRecogProcess(RecorderEvent recorderEvent, AsrRecogResult recogResult);

    void onRecorderEventError(RecorderEvent recorderEvent, int errorCode);

    /**
     * @param volume 音量，0到10
     */
    void onRecorderRecording(byte[] voiceData, int volume);
}
