/*
 * Drives one record-and-recognize session on the run thread, in one of two modes chosen by
 * RecognizeThread.run. In realtime mode each audio chunk read from the recorder goes straight to
 * HciCloudAsr.hciAsrRecog, and partial results are forwarded as they arrive. Once the flag turns
 * to stop, a closing call with null audio collects the final result. In the other mode chunks pass
 * through the local voice check in begin, progress and end stages, and only the segment it
 * extracts is recognized, in one call after recording stops. Both loops poll the volatile
 * mRuntimeFlag, which stop() and cancel() set from another thread.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * After a successful start, both modes release the recorder through stopRecorder() before
 * returning. They report through the base-class helpers, which stay silent once cancel() has
 * cleared isNotifyRecorder.
 */
final class NonContinuousRecognizeThread extends RecognizeThread
{

    /**
     * This field hides the base-class TAG, so the session id that init() appends to the base field
     * does not appear in this class's log lines.
     */
    private String TAG = "NonContinuousRecognizeThread ";
    
    public NonContinuousRecognizeThread(ASRCommonRecorder asrRecorder,
            AudioRecorderInterface audioRecorderInterface)
    {
        super(asrRecorder,audioRecorderInterface);
    }
    
    @Override
    protected void recogWithRealtimeMode()
    {      
        CloudLog.i(TAG, "recogWithRealtimeMode(): enter");
        CloudLog.v(TAG, "recogWithRealtimeMode(): recognize config-->" + mRecogConfig);
        
        // 初始化录音机，并开始录音
        int nRet = startRecorder();

        // startRecorder() returns the recorder's buffer size, or -1 after it has already reported
        // the device error. A result of zero or less skips the whole session, and run() then only
        // stops the ASR session.
        if (nRet > 0)
        {
            boolean needStop = false;
            AsrRecogResult recogResult = new AsrRecogResult();
            // 准备声音接收缓冲区
            mAudioBuff = new byte[nRet];
            byte[] sendAudioBuff = null;
            long duration = 0;
            // Sets the recorder state and tells the listener that recording has begun, before the
            // first read.
            notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
            CloudLog.i(TAG, "recogWithRealtimeMode(): record & recognize start");
            // The loop runs until needStop is set or a break is taken. Each pass reads one chunk,
            // forwards it for the volume callback, then acts on the current flag.
            while (!needStop)
            {
                // read() fills up to the buffer length and returns the byte count, -1 for a device
                // failure, or 0 when nothing was read.
                nRet = mAudioRecorderInterface.read(mAudioBuff, 0, mAudioBuff.length);

                if (-1 == nRet)
                {
                    // The device error is reported and the recorder released here, because the
                    // break skips the flag handling below.
                    notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, 2);
                    stopRecorder();
                    break;
                }
                else if (0 == nRet)
                {
                    // An empty read while recognizing just polls again. An empty read in the stop
                    // state falls through with a zero-length chunk, so the closing recognize call
                    // below still runs.
                    if (mRuntimeFlag == RUNTIME_FLAG_CANCEL)
                    {
                        stopRecorder();
                        break;
                    }
                    else if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING)
                    {
                        continue;
                    }
                }

                // A right-sized copy is taken because mAudioBuff is overwritten by the next read,
                // while this chunk goes on to the listener and the engine.
                sendAudioBuff = new byte[nRet];
                System.arraycopy(mAudioBuff, 0, sendAudioBuff, 0, nRet);
                notifyRecorderRecording(sendAudioBuff);

        
                if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING)
                {
                    // The same recogResult object is passed to every call in this session,
                    // including the closing one.
                    nRet = HciCloudAsr.hciAsrRecog(mSession, sendAudioBuff, mRecogConfig,
                            mRecogGrammar, recogResult);

                    // Partial results are forwarded only for a non-zero return that carries at
                    // least one recognition item.
                    if (0 != nRet && recogResult.getRecogItemList() != null
                            && recogResult.getRecogItemList().size() > 0)
                    {
                        mAsrCommonRecorder.notifyRecorderRecogProcess(
                                RecorderEvent.RECORDER_EVENT_RECOGNIZE_PROCESS, recogResult);
                    }

                    // 211: 录音尚未结束，继续送入数据
                    if (211 == nRet)
                    {
                        continue;
                    }
                    // 214: 引擎返回结束标志
                    else if (214 == nRet )
                    {
                    	CloudLog.i(TAG, "recogWithRealtimeMode(): engine return stop signature...");
                    	// Switching to the stop flag makes the next pass, after one more read,
                    	// take the closing-call branch below.
                    	mRuntimeFlag = RUNTIME_FLAG_STOP;
                    } else {
                    	// Any other return code ends the session as an engine error, and the flag
                    	// is left unchanged.
                    	CloudLog.e(TAG, "recogWithRealtimeMode(): !!!recognize Error, Code: " + nRet);
                    	notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
                    	needStop = true;
                    	stopRecorder();
                    }
                }
                else if (mRuntimeFlag == RUNTIME_FLAG_STOP)
                {
                	CloudLog.d(TAG, "recogWithRealtimeMode(): state recognize");
                	// In the stop state the recorder is released first, then hciAsrRecog is called
                	// once more with null audio after all chunks have been sent.
                	notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
                    stopRecorder();
                	CloudLog.i(TAG, "recogWithRealtimeMode(): recognize start");
                    nRet = HciCloudAsr.hciAsrRecog(mSession, null, mRecogConfig, mRecogGrammar,
                            recogResult);
                	CloudLog.i(TAG, "recogWithRealtimeMode(): recognize stop, nRet-->" + nRet);
                	CloudLog.v(TAG, "duration: " + duration);
                    
                    // setRecorderState(1) is skipped when cancel() has already turned
                    // notifications off.
                    if (isNotifyRecorder)
                    {
                        mAsrCommonRecorder.setRecorderState(1);
                    }
                    
                    // The flag is re-checked because cancel() may have changed it from another
                    // thread during the blocking call. A cancelled session gets neither a result
                    // nor an error.
                    if (mRuntimeFlag == RUNTIME_FLAG_STOP)
                    {
                        if (0 == nRet)
                        {
                        	CloudLog.i(TAG, "recogWithRealtimeMode(): recognize success ");
                            mAsrCommonRecorder.notifyRecorderRecogFinsh(
                                    RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE, recogResult);
                        }
                        else
                        {
                        	CloudLog.w(TAG, "recogWithRealtimeMode(): recognize Error, nRet: " + nRet);
                            notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
                        }
                    }
                    needStop = true;
                }
                else if (mRuntimeFlag == RUNTIME_FLAG_CANCEL)
                {
                	// On cancel the recorder is released and nothing is reported. The state update
                	// below runs only if notifications are still on.
                	CloudLog.d(TAG, "recogWithRealtimeMode(): state cancel");
                    stopRecorder();
                    if (isNotifyRecorder)
                    {
                        mAsrCommonRecorder.setRecorderState(1);
                    }
                    needStop = true;
                }
            }
    		CloudLog.i(TAG, "recogWithRealtimeMode(): leave");
        }
    }
    
    @Override
    protected void recogWithNonRealtimeMode()
    {
    	CloudLog.i(TAG, "recogWithNonRealtimeMode() enter");
        // 初始化录音机，并开始录音
        int bufferSize = startRecorder();
        
        // As in realtime mode, a failed start ends the method with nothing else done.
        if (bufferSize > 0)
        {
        	CloudLog.v(TAG, "recogWithNonRealtimeMode(): recognize config-->" + mRecogConfig);

            // A zero-filled 10-byte buffer serves as the audio for the begin-stage check, which
            // runs once before the first read.
            byte[] checkVoiceBuffer = new byte[10];
            VoiceCheckResult checkResult = new VoiceCheckResult();

            // 初始化本地VAD，并返回状态
            int nRet = ASRCommonRecorder.hciAsrVoiceCheck(mSession, CHECK_FLAG_BEGIN, checkVoiceBuffer,
                    mRecogConfig, checkResult);

            // If the begin check fails, the recorder is released and the method returns without
            // ever reporting the start of recording.
            if (0 != nRet)
            {
            	notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
                stopRecorder();
                return;
            }

            // 准备声音接收缓冲区
            mAudioBuff = new byte[bufferSize];
            byte[] sendVoiceBuff = null;
            // targetRecogVoice receives the segment extracted by the check. It stays null unless
            // the check reports buffer full, voice end or user stop.
            byte[] targetRecogVoice = null;
            boolean needStop = false;
            // needRecog is cleared on every exit that must not reach recognition: device error,
            // cancel, check failure or no voice input.
            boolean needRecog = true;
            
            notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
            
            CloudLog.i(TAG, "recogWithNonRealtimeMode(): voice check begin");
            while (!needStop)
            {
                // 取得录音数据
                nRet = mAudioRecorderInterface.read(mAudioBuff, 0, mAudioBuff.length);
                // The recorder is not released on these breaks; the single stopRecorder() after
                // the loop covers every exit.
                if (-1 == nRet)
                {
                    notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, 2);
                    needRecog = false;
                    break;
                }
                else if (0 == nRet)
                {
                    // A zero-byte read while recognizing polls again. In the stop state it
                    // continues with a 10-byte zero buffer, so the end-stage check still runs.
                    if (mRuntimeFlag == RUNTIME_FLAG_CANCEL)
                    {
                        needRecog = false;
                        break;
                    }
                    else if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING)
                    {
                        continue;
                    }
                }

                if (0 == nRet)
                {
                    sendVoiceBuff = new byte[10];
                }
                else
                {
                    sendVoiceBuff = new byte[nRet];
                }

                // When nRet is 0 nothing is copied, and the 10-byte buffer stays all zero.
                System.arraycopy(mAudioBuff, 0, sendVoiceBuff, 0, nRet);

                notifyRecorderRecording(sendVoiceBuff);

                // 本地VAD检测录音
                checkResult = new VoiceCheckResult();

                // checkResult was just replaced, so its state starts at 0 (VAD_DETECTING) and
                // nothing from an earlier pass is acted on again. The flag then picks the check
                // stage.
                if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING)
                {
                    CloudLog.i(TAG, "recogWithNonRealtimeMode(): state recognize");
                    nRet = ASRCommonRecorder.hciAsrVoiceCheck(mSession, CHECK_FLAG_PROGRESS,
                            sendVoiceBuff, mRecogConfig, checkResult);
                    if (0 != nRet)
                    {
                        targetRecogVoice = null;
                        notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
                        needRecog = false;
                        break;
                    }
                }
                else if (mRuntimeFlag == RUNTIME_FLAG_STOP)
                {
                	CloudLog.i(TAG, "recogWithNonRealtimeMode(): state stop");
                    // Once the flag is stop, each pass makes an end-stage check, and the loop
                    // keeps going until the switch below sees an ending state.
                    nRet = ASRCommonRecorder.hciAsrVoiceCheck(mSession, CHECK_FLAG_END,
                            sendVoiceBuff, mRecogConfig, checkResult);
                    if (0 != nRet)
                    {
                        targetRecogVoice = null;
                        notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
                        needRecog = false;
                        break;
                    }
                }
                else if (mRuntimeFlag == RUNTIME_FLAG_CANCEL)
                {
                	CloudLog.i(TAG, "recogWithNonRealtimeMode(): state cancel");
                    // Cancel leaves without recognizing, and the chunk read on this pass is not
                    // checked.
                    targetRecogVoice = null;
                    needRecog = false;
                    break;
                }

                // 获得录音机的状态并通知应用
                int voiceState = checkResult.getVoiceCheckState();
                CloudLog.d(TAG, "recogWithNonRealtimeMode(): non-realtime mode,current state: " + voiceState);

                // VAD_DETECTING and any state not listed leave needStop false, so reading
                // continues.
                switch (voiceState)
                {
                    case VoiceCheckResult.VAD_VOICE_BEGIN:
                        notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_HAVING_VOICE);
                        break;
                    // Buffer full, voice end and user stop all keep the extracted segment and set
                    // the flag to stop, which later allows the result to be reported. Only the
                    // notified event differs.
                    case VoiceCheckResult.VAD_BUFF_FULL:
                        CloudLog.d(TAG, "buff full");
                        notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_VOICE_BUFFER_FULL);
                        needStop = true;
                        targetRecogVoice = checkResult.getVoiceData();
                        mRuntimeFlag = RUNTIME_FLAG_STOP;
                        break;
                    case VoiceCheckResult.VAD_USER_STOP:
                    case VoiceCheckResult.VAD_VOICE_END:
                        notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_END_RECORD);
                        needStop = true;
                        targetRecogVoice = checkResult.getVoiceData();
                        mRuntimeFlag = RUNTIME_FLAG_STOP;
                        break;
                    // No voice input ends recording without recognition and without a segment.
                    case VoiceCheckResult.VAD_NO_VOICE_INPUT:
                        notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
                        needRecog = false;
                        needStop = true;
                        targetRecogVoice = null;
                        break;
                }
            }
            CloudLog.i(TAG, "recogWithNonRealtimeMode(): voice check end");
            // Every exit from the loop passes here, so the recorder is released once.
            stopRecorder();
            
            AsrRecogResult recogResult = null;
            if (needRecog)
            {
            	CloudLog.i(TAG, "recogWithNonRealtimeMode(): recognize begin");
                // Even with needRecog still set, the check may have handed back a null or empty
                // segment. That case is reported as no voice input instead of calling the engine.
                if (null == targetRecogVoice || targetRecogVoice.length <= 0)
                {
                    // 通知应用程序本次录音未采集到声音数据
                    notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
                    
                    if (isNotifyRecorder)
                    {
                        mAsrCommonRecorder.setRecorderState(1);
                    }
                }
                else
                {
                    notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
                    recogResult = new AsrRecogResult();
                    // Unlike realtime mode, the whole extracted segment goes to the engine in a
                    // single call.
                    nRet = HciCloudAsr.hciAsrRecog(mSession, targetRecogVoice, mRecogConfig, mRecogGrammar,
                            recogResult);
                	CloudLog.i(TAG, "recogWithNonRealtimeMode(): recognize error, nRet-->" + nRet);
                    if (isNotifyRecorder)
                    {
                        mAsrCommonRecorder.setRecorderState(1);
                    }
                    if (0 == nRet)
                    {
                        // Success is reported only if cancel() did not run during the blocking
                        // call.
                        if (mRuntimeFlag != RUNTIME_FLAG_CANCEL)
                        {
                            mAsrCommonRecorder.notifyRecorderRecogFinsh(
                                    RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE, recogResult);
                        }
                    }
                    else
                    {
                        notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
                    }
                }
            }
            else
            {
                // Exits without recognition still update the recorder state while notifications
                // are on. The error paths already set it inside notifyRecorderError.
                if (isNotifyRecorder)
                {
                    mAsrCommonRecorder.setRecorderState(1);
                }
            }
            CloudLog.i(TAG, "recogWithNonRealtimeMode() leave");
        }
    }
}
