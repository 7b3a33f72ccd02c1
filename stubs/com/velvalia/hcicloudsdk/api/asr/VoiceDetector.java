/*
 * Part of the engine stand-in (see HciCloudAsr): the voice check by the energy of 10 ms frames of
 * 16-bit mono PCM, standing in for the speech SDK's native end-point detection.
 */
package com.velvalia.hcicloudsdk.api.asr;

import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.recorder.VoiceCheckResult;
import com.velvalia.hcicloudsdk.recorder.Volume;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

final class VoiceDetector
{
    static final int DEFAULT_VAD_HEAD_MS = 5000;
    static final int DEFAULT_VAD_TAIL_MS = 500;
    // A frame whose volume (Volume's 0..10 scale, 1 is a deviation of about 600) reaches this is voice.
    static final int VOICE_VOLUME = 1;
    static final int MAX_VOICE_MS = 20000;
    // Audio kept before the voice's first frame and after its last one.
    static final int MARGIN_FRAMES = 20;

    private final int mFrameBytes;
    private final int mHeadFrames;
    private final int mTailFrames;
    private final boolean mHeadLimit;

    private final byte[] mFrame;
    private int mFrameFill = 0;
    private int mFrames = 0;
    private int mSilentFrames = 0;
    private boolean mHasVoice = false;
    private int mVoiceEnd = 0;
    private final ArrayDeque<byte[]> mBefore = new ArrayDeque<byte[]>();
    private final ByteArrayOutputStream mVoice = new ByteArrayOutputStream();

    /**
     * @param headLimit whether vadHead ms without voice end the check (the realtime mode waits)
     */
    VoiceDetector(String config, boolean headLimit)
    {
        AsrConfig asrConfig = new AsrConfig();
        asrConfig.parseStringConfig(config);
        mFrameBytes = sampleRate(asrConfig) / 100 * 2;
        mFrame = new byte[mFrameBytes];
        mHeadFrames = intParam(asrConfig, "vadHead", DEFAULT_VAD_HEAD_MS) / 10;
        mTailFrames = intParam(asrConfig, "vadTail", DEFAULT_VAD_TAIL_MS) / 10;
        mHeadLimit = headLimit;
    }

    static int sampleRate(AsrConfig config)
    {
        return "pcm8k16bit".equalsIgnoreCase(config.getParam("audioFormat")) ? 8000 : 16000;
    }

    private static int intParam(AsrConfig config, String key, int defaultValue)
    {
        String value = config.getParam(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    /**
     * Adds a segment and returns one of VoiceCheckResult's VAD_ states for it.
     *
     * @param last whether this is the last segment (the user stopped)
     */
    int check(byte[] data, boolean last)
    {
        int state = VoiceCheckResult.VAD_DETECTING;
        for (int i = 0; i < data.length; i++)
        {
            mFrame[mFrameFill++] = data[i];
            if (mFrameFill < mFrameBytes)
            {
                continue;
            }
            mFrameFill = 0;
            mFrames++;
            boolean voice = Volume.calculateVolume(mFrame, 16) >= VOICE_VOLUME;
            if (!mHasVoice)
            {
                mBefore.addLast(mFrame.clone());
                if (mBefore.size() > MARGIN_FRAMES)
                {
                    mBefore.removeFirst();
                }
                if (voice)
                {
                    mHasVoice = true;
                    for (byte[] frame : mBefore)
                    {
                        mVoice.write(frame, 0, frame.length);
                    }
                    mVoiceEnd = mVoice.size();
                    state = VoiceCheckResult.VAD_VOICE_BEGIN;
                }
                else if (mHeadLimit && mFrames >= mHeadFrames)
                {
                    return VoiceCheckResult.VAD_NO_VOICE_INPUT;
                }
                continue;
            }
            mVoice.write(mFrame, 0, mFrameBytes);
            if (voice)
            {
                mSilentFrames = 0;
                mVoiceEnd = mVoice.size();
            }
            else if (++mSilentFrames >= mTailFrames)
            {
                return VoiceCheckResult.VAD_VOICE_END;
            }
            if (mVoice.size() >= MAX_VOICE_MS / 10 * mFrameBytes)
            {
                return VoiceCheckResult.VAD_BUFF_FULL;
            }
        }
        if (last)
        {
            return mHasVoice ? VoiceCheckResult.VAD_USER_STOP : VoiceCheckResult.VAD_NO_VOICE_INPUT;
        }
        return state;
    }

    boolean hasVoice()
    {
        return mHasVoice;
    }

    /**
     * The voice so far: from MARGIN_FRAMES before its start to MARGIN_FRAMES after its last frame.
     */
    byte[] getVoice()
    {
        byte[] all = mVoice.toByteArray();
        int end = Math.min(all.length, mVoiceEnd + MARGIN_FRAMES * mFrameBytes);
        return Arrays.copyOf(all, end);
    }
}
