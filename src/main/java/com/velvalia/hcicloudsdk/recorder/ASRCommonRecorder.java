/*
 * Runs one recognition at a time over a device recorder supplied by a platform subclass. init
 * stores the listener and makes the recorder idle. start parses the config and picks a continuous
 * or non-continuous recognition thread. It loads or reuses a grammar, initialises the thread and
 * runs it on a new Thread. stop and cancel forward to that thread while it is alive. The
 * recognition threads report back through the package-private notify methods and setRecorderState.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * 录音机：应用通过平台的ASRRecorder创建。状态 0 未初始化，1 空闲，2 录音中，3 识别中。
 */
public class ASRCommonRecorder
{
    private static final String TAG = "ASRCommonRecorder";

    private final AudioRecorderInterface mAudioRecorder;

    private ASRRecorderListener mListener;

    /**
     * Volatile because recognition threads write it through setRecorderState while application
     * threads read it through getRecorderState.
     */
    private volatile int mRecorderState = 0;

    /**
     * Kept across starts, so a later start with the same grammar and config reuses the loaded
     * grammar.
     */
    private GrammarLoader mGrammarLoader;

    private RecognizeThread mRecognizeThread;

    private Thread mRecognizeRunner;

    protected ASRCommonRecorder(AudioRecorderInterface audioRecorder)
    {
        mAudioRecorder = audioRecorder;
    }

    public void init(ASRRecorderListener listener)
    {
        mListener = listener;
        mRecorderState = 1;
    }

    public void release()
    {
        // Cancelling first ensures no recognition thread is still running when the grammar is
        // unloaded. State 0 then makes start refuse until init is called again.
        cancel();
        if (mGrammarLoader != null)
        {
            // 卸载语法
            mGrammarLoader.release();
            mGrammarLoader = null;
        }
        mRecorderState = 0;
    }

    public int getRecorderState()
    {
        return mRecorderState;
    }

    /**
     * 开始录音识别
     * 
     * @param grammar 语法，每行一个短语；null 不使用语法
     */
    public void start(String config, String grammar)
    {
        // Only state 1 is accepted. Before init (0) or during a recording or recognition, start
        // only logs a warning; it never changes the state itself.
        if (mRecorderState != 1)
        {
            CloudLog.w(TAG, "start(): recorder is not idle, state " + mRecorderState);
            return;
        }
        AsrConfig asrConfig = new AsrConfig();
        asrConfig.parseStringConfig(config);
        RecognizeThread recognizeThread;
        if ("yes".equals(asrConfig.getParam("continuous")))
        {
            recognizeThread = new ContinuousRecognizeThread(this, mAudioRecorder);
        }
        else
        {
            recognizeThread = new NonContinuousRecognizeThread(this, mAudioRecorder);
        }

        String grammarId = null;
        if (grammar != null)
        {
            // The loader is replaced when there is none yet or when isSame reports a different
            // grammar or config, and the old one is released first.
            if (mGrammarLoader == null || !mGrammarLoader.isSame(grammar, config))
            {
                if (mGrammarLoader != null)
                {
                    mGrammarLoader.release();
                }
                mGrammarLoader = new GrammarLoader(grammar, config);
                new Thread(mGrammarLoader).start();
            }
            // 语法加载完成前 getGrammarId() 一直等待
            grammarId = String.valueOf(mGrammarLoader.getGrammarId().getGrammarId());
        }

        int nRet = recognizeThread.init(config, grammarId);
        // A non-zero init result is reported to the listener on the caller's thread as
        // ENGINE_ERROR with that code, and no thread is started.
        if (nRet != 0)
        {
            notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
            return;
        }
        // These fields are only assigned after a successful init, so stop and cancel act on a
        // thread that really started.
        mRecognizeThread = recognizeThread;
        mRecognizeRunner = new Thread(recognizeThread);
        mRecognizeRunner.start();
    }

    /**
     * 停止录音，识别已录制的声音
     */
    public void stop()
    {
        // Through the isAlive check, stop before any start or after the thread has ended does
        // nothing.
        if (mRecognizeRunner != null && mRecognizeRunner.isAlive())
        {
            mRecognizeThread.stop();
        }
    }

    /**
     * 取消录音识别，不再通知结果
     */
    public void cancel()
    {
        if (mRecognizeRunner != null && mRecognizeRunner.isAlive())
        {
            // The state is set idle at once, without waiting for the thread to end, so a start
            // right after cancel is accepted.
            mRecognizeThread.cancel();
            // 取消后识别线程不再通知状态
            mRecorderState = 1;
        }
    }

    void setRecorderState(int state)
    {
        mRecorderState = state;
    }

    void notifyRecorderError(RecorderEvent event, int errorCode)
    {
        // The notify methods call the listener on whichever thread calls them, with no null check,
        // so init must come before start.
        mListener.onRecorderEventError(event, errorCode);
    }

    void notifyRecorderStateChange(RecorderEvent event)
    {
        mListener.onRecorderEventStateChange(event);
    }

    void notifyRecorderRecording(byte[] voiceData, int volume)
    {
        mListener.onRecorderRecording(voiceData, volume);
    }

    void notifyRecorderRecogProcess(RecorderEvent event, AsrRecogResult recogResult)
    {
        mListener.onRecorderEventRecogProcess(event, recogResult);
    }

    void notifyRecorderRecogFinsh(RecorderEvent event, AsrRecogResult recogResult)
    {
        mListener.onRecorderEventRecogFinsh(event, recogResult);
    }

    /**
     * 本地端点检测，代替SDK的本地方法
     */
    static int hciAsrVoiceCheck(Session session, int status, byte[] voiceData, String config,
            VoiceCheckResult checkResult)
    {
        return HciCloudAsr.hciAsrVoiceCheck(session, status, voiceData, config, checkResult);
    }
}
