/*
 * Carries the result of one voice-check call: the VAD state, which is one of the constants below,
 * and the segment extracted by endpoint detection. The non-realtime loop sends that segment to
 * recognition once the state shows recording has ended.
 */
package com.velvalia.hcicloudsdk.recorder;

public class VoiceCheckResult
{
    // 录音机状态
    // 0 声音检测中
    public static final int VAD_DETECTING = 0;

    // 1 录音机被用户强制停止
    public static final int VAD_USER_STOP = 1;

    // 2 录音机音频缓冲区已满
    public static final int VAD_BUFF_FULL = 2;

    // 3 检测到声音开始
    public static final int VAD_VOICE_BEGIN = 3;

    // 4 录音结束
    public static final int VAD_VOICE_END = 4;
    
    // 5 录音已结束，未检测到声音
    public static final int VAD_NO_VOICE_INPUT = 5;

    // VAD检测状态
    private int mVoiceCheckState;

    // 经过端点检测抽取后的声音数据
    private byte[] mVoiceData;

    /**
     * A new instance reads 0, VAD_DETECTING, until a state is set.
     */
    public int getVoiceCheckState()
    {
        return mVoiceCheckState;
    }

    public void setVoiceCheckState(int state)
    {
        mVoiceCheckState = state;
    }

    public byte[] getVoiceData()
    {
        return mVoiceData;
    }

    public void setVoiceData(byte[] voiceData)
    {
        mVoiceData = voiceData;
    }
}
