/*
 * Base for the recognition worker. init() stores the config and grammar and starts an ASR session.
 * run() then picks the realtime or non-realtime loop from the config's realtime parameter and
 * stops the session afterwards, while stop() and cancel(), called from other threads, steer the
 * running loop through the volatile mRuntimeFlag. init() must come before run(), which does
 * nothing while no config is set. The helpers forward events, volume and errors to
 * ASRCommonRecorder only while isNotifyRecorder is true, and wrap the AudioRecorderInterface start
 * and release steps.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

public abstract class RecognizeThread implements Runnable
{

    protected String TAG = "RecognizeThread ";

    /**
     * Stage passed to the voice check: begin once before reading, progress while recognizing, end
     * after stop().
     */
    protected static final int CHECK_FLAG_BEGIN = 0;
    protected static final int CHECK_FLAG_PROGRESS = 1;

    protected static final int CHECK_FLAG_END = 2;

    /**
     * Values of mRuntimeFlag, which starts at recognizing and moves to stop or cancel.
     */
    protected final int RUNTIME_FLAG_RECOGNIZING = 0;
    protected final int RUNTIME_FLAG_STOP = 1;
    protected final int RUNTIME_FLAG_CANCEL = 2;

    /**
     * Volatile because stop() and cancel() write it from the caller's thread while the loop in
     * run() reads it on each pass.
     */
    protected volatile int mRuntimeFlag = RUNTIME_FLAG_RECOGNIZING;

    // 本次识别会话
    protected Session mSession;

    // 本次识别的配置
    protected String mRecogConfig;

    // 本次识别的语法
    protected String mRecogGrammar;

    // 是否关闭线程
    protected boolean isThreadFinish = false;

    protected AudioRecorderInterface mAudioRecorderInterface;

    protected byte[] mAudioBuff;

    // 录音机是否通知录音机状态
    protected boolean isNotifyRecorder = false;

    protected ASRCommonRecorder mAsrCommonRecorder;

    public RecognizeThread(ASRCommonRecorder asrRecorder,
            AudioRecorderInterface audioRecorderInterface)
    {
        // If either argument is null, both fields stay null and isNotifyRecorder stays false, so
        // no callbacks are made.
        if (asrRecorder != null && audioRecorderInterface != null)
        {
            mAsrCommonRecorder = asrRecorder;
            mAudioRecorderInterface = audioRecorderInterface;

            isNotifyRecorder = true;
        }
    }

    public int init(String config, String grammarId)
    {
    	CloudLog.i(TAG, "init(): start");
        int nRet = 0;

        // A null config returns 0 without starting a session, and run() will then return at once.
        if (config == null)
        {
            return nRet;
        }
        CloudLog.v(TAG, "init(): recogConfig: " + config);

        mRecogConfig = config;
        mRecogGrammar = grammarId;

        mSession = new Session();

        // The session-start return code is passed back to the caller, and the fields are kept
        // whatever it is.
        nRet = HciCloudAsr.hciAsrSessionStart(mRecogConfig, mSession);
        CloudLog.v(TAG,  "init(): session start: id " + mSession.getSessionId());

        // Appending the id after session start makes later base-class log lines carry it. TAG
        // grows again if init() is called twice.
        TAG = TAG + mSession.getSessionId();
        
        CloudLog.i(TAG, "init(): stop");
        return nRet;
    }

    /**
     * 停止录音
     */
    public void stop()
    {
        CloudLog.d(TAG, "stop(): enter");
        // This only sets the flag; the loop notices it on its next pass, after the current read
        // returns.
        mRuntimeFlag = RUNTIME_FLAG_STOP;
        CloudLog.d(TAG, "stop(): leave");
    }

    /**
     * 取消录音识别
     */
    public void cancel()
    {
        CloudLog.d(TAG, "cancel(): enter");
        // Notifications are turned off before the flag is set, so once the loop sees cancel, no
        // further callbacks reach the recorder.
        isNotifyRecorder = false;
        mRuntimeFlag = RUNTIME_FLAG_CANCEL;
        CloudLog.d(TAG, "cancel(): leave");
    }

    /**
     * 发送确认信息
     */
    @Deprecated
    public void confirm(String confirm)
    {

    }

    /**
     * Runs on its own thread. The session started in init() is stopped after either mode returns,
     * and a stop failure is only logged.
     */
    public void run()
    {

        if (mRecogConfig == null)
        {
            return;
        }
        if (isRealtime())
        {
            recogWithRealtimeMode();
        }
        else
        {
            recogWithNonRealtimeMode();
        }

        int ret = HciCloudAsr.hciAsrSessionStop(mSession);
        if (ret != 0)
        {
        	CloudLog.e(TAG, "RecognizeThread session stop error: " + ret);
        }
    }

    protected boolean isRealtime()
    {
        boolean ret = false;
        AsrConfig asrConfig = new AsrConfig();
        asrConfig.parseStringConfig(mRecogConfig);
        String isRealTime = asrConfig
                .getParam("realtime");
        // "yes" or "rt" selects realtime mode. A missing parameter or any other value selects the
        // non-realtime path.
        if (("yes").equals(isRealTime) || ("rt").equals(isRealTime))
        {
            ret = true;
        }
        return ret;
    }

    protected void notifyRecorderError(RecorderEvent err, int code)
    {

        // After the error is forwarded, the recorder state is also set to 1.
        if (isNotifyRecorder)
        {
            mAsrCommonRecorder.notifyRecorderError(err, code);
            mAsrCommonRecorder.setRecorderState(1);
        }
    }

    protected void notifyRecorderStateChange(RecorderEvent state)
    {
        CloudLog.i(TAG, "notifyRecorderStateChangestate-->" + state.name());
        if (isNotifyRecorder)
        {
            // Begin-record and begin-recognize also update the recorder state, to 2 and 3, before
            // forwarding. Events not listed are dropped.
            switch (state)
            {
                case RECORDER_EVENT_BEGIN_RECORD:
                    mAsrCommonRecorder.setRecorderState(2);
                    mAsrCommonRecorder.notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
                    break;
                case RECORDER_EVENT_HAVING_VOICE:
                case RECORDER_EVENT_VOICE_BUFFER_FULL:
                case RECORDER_EVENT_END_RECORD:
                case RECORDER_EVENT_NO_VOICE_INPUT:
                    mAsrCommonRecorder.notifyRecorderStateChange(state);
                    break;
                case RECORDER_EVENT_BEGIN_RECOGNIZE:
                    mAsrCommonRecorder.setRecorderState(3);
                    mAsrCommonRecorder.notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
                    break;
                default:
                    break;
            }
        }
    }

    protected void notifyRecorderRecording(
            byte[] audioBuffer)
    {
        // The volume is computed with 16 bits per sample, whatever audioFormat the config names.
        if (isNotifyRecorder)
        {
            // 计算录音的音量值并通知应用
            int value = Volume.calculateVolume(audioBuffer, 16);
            mAsrCommonRecorder.notifyRecorderRecording(audioBuffer, value);
        }
    }

    protected String getConfigItemValue(String config, String key)
    {
        AsrConfig asrConfig = new AsrConfig();
        asrConfig.parseStringConfig(config);
        return asrConfig.getParam(key);
    }

    /**
     * 开始录音
     * 
     * @return 返回初始化缓冲区大小，失败返回-1
     */
    protected int startRecorder()
    {
    	CloudLog.i(TAG, "startRecorder(): enter");
        int bufferLength = -1;
        String audioFormat = getConfigItemValue(mRecogConfig, "audioFormat");

        // 初始化录音机
        bufferLength = mAudioRecorderInterface.initRecorder(audioFormat);
        // Init failure and an IllegalStateException from start are both reported as device errors,
        // with codes 0 and 1, and both return -1. Callers go on only for a positive size.
        if (-1 == bufferLength)
        {
            notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, 0);
        }
        else
        {
        	CloudLog.i(TAG,  "startRecorder(): local recorder init success");
            try
            {
                mAudioRecorderInterface.startRecorder();
            	CloudLog.i(TAG, "startRecorder(): local recorder start success");
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
                notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, 1);
                bufferLength = -1;
            }
        }
		CloudLog.i(TAG, "startRecorder(): leave");
        return bufferLength;
    }

    protected void stopRecorder()
    {
        // Stop comes before release. Each recognize loop calls this when recording ends.
        mAudioRecorderInterface.stopRecorder();
        mAudioRecorderInterface.releaseRecorder();
    }

    /**
     * 实时识别模式
     */
    protected abstract void recogWithRealtimeMode();

    /** 
     * 非实时识别模式
     */
    protected abstract void recogWithNonRealtimeMode();
}
