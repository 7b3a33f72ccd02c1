/*
 * The device contract the recorders read from. initRecorder takes an audio format and returns the
 * chunk size, or -1 on failure; then come startRecorder, read, stopRecorder and finally
 * releaseRecorder.
 */
package com.velvalia.hcicloudsdk.recorder;

/**
 * 本地录音机接口
 */
public interface AudioRecorderInterface
{
    /**
     * @return 读取数据的块大小，失败返回-1
     */
    int initRecorder(String audioFormat);

    int read(byte[] audioData, int offsetInBytes, int sizeInBytes);

    void startRecorder();

    void stopRecorder();

    void releaseRecorder();
}
