/*
 * Runs continuous record-and-recognize loops that keep listening after each result instead of
 * ending at the first utterance. In realtime mode, recorded chunks go straight to the engine, and
 * when it signals the end of an utterance, a call with null audio fetches the result on the same
 * loop before feeding resumes. In non-realtime mode, chunks pass through voice checking, and each
 * detected utterance is handed with its session to a NonRealtimeRecogThread while
 * nonRealtimeRestart opens a new session so capture continues. Both loops poll mRuntimeFlag, which
 * cancel changes from outside, and each loop stops the recorder when it exits.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 实现连续录音识别流程类
 */
final class ContinuousRecognizeThread extends RecognizeThread {
	
	private String TAG = "ContinuousRecognizeThread ";
	
	//设置是否保存音频数据
	private boolean isSaveAudioData = false;
	/**
	 * Collects every recorded chunk of a non-realtime run, but only when isSaveAudioData is set.
	 * It is created at the start of that run and is closed and nulled once savePCMData has written
	 * the audio out.
	 */
	private ByteArrayOutputStream baos = null;

	public ContinuousRecognizeThread(ASRCommonRecorder asrRecorder,
			AudioRecorderInterface audioRecorderInterface) {
		super(asrRecorder, audioRecorderInterface);
	}

	/**
	 * 实时模式录音识别流程
	 */
	@Override
	protected void recogWithRealtimeMode() {

		CloudLog.i(TAG,
				"recogWithRealtimeMode(): enter");

		CloudLog.v(TAG,
				"recogWithRealtimeMode(): recognize config-->" + mRecogConfig);

		// startRecorder gives the read buffer size. Zero or less means the recorder did not start,
		// so the method returns without reading anything.
		int nBufferSize = startRecorder();
		if (nBufferSize > 0) {
			mAudioBuff = new byte[nBufferSize];
			boolean isReadFlag = true;
			int readSize = 0;

			// 说明开始录音
			notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
			CloudLog.i(TAG, "recogWithRealtimeMode(): record & recognize start");
			while (isReadFlag) {

				readSize = mAudioRecorderInterface.read(mAudioBuff, 0,mAudioBuff.length);

				// A read of -1 is treated as a device failure and reported with code 2, and the
				// loop ends.
				if (readSize == -1) {
					notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, 2);
					stopRecorder();
					break;
				}

				// 运行状态：0 识别中，1 停止，2 取消
				if (readSize == 0) {
					// An empty read ends the loop on cancel and is skipped while recognizing. In
					// the stop state it falls through as a zero-length chunk, which is reported as
					// recorded audio but not recognized.
					if (mRuntimeFlag == RUNTIME_FLAG_CANCEL) {
						stopRecorder();
						break;
					} else if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING) {
						continue;
					}
				}

				// A fresh copy sized to the read is needed because the next read overwrites
				// mAudioBuff while the chunk is still held by listeners and the engine.
				byte[] tmpData = new byte[readSize];

				System.arraycopy(mAudioBuff, 0, tmpData, 0, readSize);
				notifyRecorderRecording(tmpData);
				/* 根据当前用户操作判别当前引擎需要执行的识别操作 */
				int errorCode = 0;
				if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING) {
					CloudLog.d(TAG, "recogWithRealtimeMode(): state recoginzing");
					AsrRecogResult asrResult = new AsrRecogResult();
					errorCode = HciCloudAsr.hciAsrRecog(mSession, tmpData,
							mRecogConfig, mRecogGrammar, asrResult);
					// A partial result is forwarded as a progress event only when the call
					// returned a nonzero code and the result holds at least one item.
					if (errorCode != 0
							&& asrResult.getRecogItemList() != null
							&& asrResult.getRecogItemList().size() > 0) {
						mAsrCommonRecorder.notifyRecorderRecogProcess(
								RecorderEvent.RECORDER_EVENT_RECOGNIZE_PROCESS,
								asrResult);
						tmpData = null;
						asrResult = null;
						System.gc();
					}

					// 214：引擎返回结束标志；211：等待更多音频
					if (errorCode == 214) {
						CloudLog.i(TAG, "recogWithRealtimeMode(): engine return stop signature...");
						mRuntimeFlag = RUNTIME_FLAG_STOP;
						CloudLog.d(TAG, "recogWithRealtimeMode(): state stop");
						// Switching to the stop state and sending BEGIN_RECOGNIZE marks the move
						// from feeding audio to fetching the result of what was fed.
						notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
						asrResult = new AsrRecogResult();

						long tmpTime = 0;
						CloudLog.i(TAG, "Realtime Mode: recog start");
						// This call runs on the recording loop itself, so no audio is read until
						// it returns. Its result is reported as the complete recognition of the
						// utterance.
						errorCode = HciCloudAsr.hciAsrRecog(mSession, null,
								mRecogConfig, mRecogGrammar, asrResult);
						CloudLog.i(TAG, "Realtime Mode: recog stop");
						CloudLog.v(TAG, "duration: " + tmpTime);
						// If cancel came during the call, both the result and any error are
						// dropped.
						if (mRuntimeFlag != RUNTIME_FLAG_CANCEL) {
							if (errorCode == 0) {
								CloudLog.i(TAG, "Realtime Mode : recognize success ");
								mAsrCommonRecorder.notifyRecorderRecogFinsh(
										RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE,
										asrResult);
							} else {
								CloudLog.w(TAG, "Realtime Mode : recognize Error, Code: " + errorCode);
								notifyRecorderError(
										RecorderEvent.RECORDER_EVENT_ENGINE_ERROR,
										errorCode);
							}
						}
						asrResult = null;
						System.gc();
						// 重新回到识别状态, unless cancel() came during the recognition
						if (mRuntimeFlag == RUNTIME_FLAG_STOP) {
							mRuntimeFlag = RUNTIME_FLAG_RECOGNIZING;
						}

					} else if (errorCode != 211) {
						// Any code other than 214 or 211 is reported as an engine error, stops the
						// recorder and ends the loop.
						CloudLog.e(TAG, "recogWithRealtimeMode(): !!!recognize Error, Code: "
								+ errorCode);
						notifyRecorderError(
								RecorderEvent.RECORDER_EVENT_ENGINE_ERROR,
								errorCode);
						isReadFlag = false;
						stopRecorder();
					}
				} else if (mRuntimeFlag == RUNTIME_FLAG_STOP) {

				} else if (mRuntimeFlag == RUNTIME_FLAG_CANCEL) { // 取消
					CloudLog.d(TAG, "recogWithRealtimeMode(): state cancel");
					// Cancel with data in hand stops the recorder. The recorder state is set to 1
					// only when isNotifyRecorder is set.
					stopRecorder();
					isReadFlag = false;
					if (isNotifyRecorder) {
						mAsrCommonRecorder
								.setRecorderState(1);
					}
				}
			}
			CloudLog.i(TAG, "recogWithRealtimeMode(): leave");
		}
	}

	/**
	 * 非实时模式录音识别流程
	 */
	@Override
	protected void recogWithNonRealtimeMode() {
		CloudLog.i(TAG, "recogWithNonRealtimeMode() enter");

		int nBufferSize = startRecorder();
		if (nBufferSize <= 0) {
			return;
		}

		// Before any audio is read, the session is primed with a begin-flag voice check on a
		// 10-byte dummy buffer. If that fails, the code is reported and the recorder stopped
		// before returning.
		int nRet = 0;
		CloudLog.v(TAG, "recogWithNonRealtimeMode(): recognize config-->" + mRecogConfig);
		// 音频状态：0 首段，1 中间段，2 末段
		nRet = ASRCommonRecorder.hciAsrVoiceCheck(mSession,
				CHECK_FLAG_BEGIN, new byte[10], mRecogConfig,
				new VoiceCheckResult());
		if (nRet != 0) {
			notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
			stopRecorder();
			return;
		}
		
		mAudioBuff = new byte[nBufferSize];
		boolean isReadFlag = true;
		int readSize = 0;

		byte[] voiceData = null;
		// 是否需要识别
		boolean isNeededToRecognize = true;
		// 说明开始录音
		notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);

		//开始收集音频数据
		if(isSaveAudioData){
			baos = new ByteArrayOutputStream();
		}

		CloudLog.i(TAG, "recogWithNonRealtimeMode(): voice check begin");
		while (isReadFlag) {
			readSize = mAudioRecorderInterface.read(mAudioBuff, 0,
					mAudioBuff.length);
			
			// Unlike the realtime loop, a device error only breaks out here; the recorder is
			// stopped once after the loop.
			if (readSize == -1) {
				notifyRecorderError(
						RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, 2);
				break;
			}
			if (readSize == 0) {
				if (mRuntimeFlag == RUNTIME_FLAG_CANCEL) {
					break;
				} else if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING) {
					continue;
				}
			}
			
			byte[] tmpData = null;
			// In the stop state an empty read still drives an end-flag voice check, using a
			// 10-byte buffer of zeros because the copy below then moves no bytes. Only real reads
			// are added to the saved audio.
			if (readSize == 0) {
				tmpData = new byte[10];
			} else {
				tmpData = new byte[readSize];
				
				if(isSaveAudioData){
					baos.write(mAudioBuff, 0, readSize);
				}
			}
			
			System.arraycopy(mAudioBuff, 0, tmpData, 0, readSize);
			notifyRecorderRecording(tmpData);
			VoiceCheckResult voiceResult = new VoiceCheckResult();
			
			// The runtime flag picks the check flag: recognizing sends progress and stop sends
			// end. Cancel clears isReadFlag, and the continue then exits the loop without a check.
			if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING) {
				CloudLog.i(TAG, "recogWithNonRealtimeMode(): state recognize");
				nRet = ASRCommonRecorder.hciAsrVoiceCheck(mSession,
						CHECK_FLAG_PROGRESS, tmpData, mRecogConfig,
						voiceResult);
			} else if (mRuntimeFlag == RUNTIME_FLAG_STOP) {
				CloudLog.i(TAG, "recogWithNonRealtimeMode(): state stop");
				nRet = ASRCommonRecorder.hciAsrVoiceCheck(mSession,
						CHECK_FLAG_END, tmpData, mRecogConfig,
						voiceResult);
			} else if (mRuntimeFlag == RUNTIME_FLAG_CANCEL) { // 取消
				CloudLog.i(TAG, "recogWithNonRealtimeMode(): state cancel");
				isReadFlag = false;
				continue;
			}

			if (nRet != 0) {
				notifyRecorderError(
						RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
				break;
			}

			CloudLog.d(TAG, "recogWithNonRealtimeMode(): non-realtime mode,current state: "
					+ voiceResult.getVoiceCheckState());
			// isNeededToRecognize starts true. It is cleared only by a no-voice result and set
			// again when voice begins. So after a no-voice restart, an end or full buffer with no
			// fresh voice only restarts the session and does not recognize.
			switch (voiceResult.getVoiceCheckState()) {
			case VoiceCheckResult.VAD_VOICE_BEGIN:
				isNeededToRecognize = true;
				notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_HAVING_VOICE);
				break;

			case VoiceCheckResult.VAD_USER_STOP:
			case VoiceCheckResult.VAD_VOICE_END:
				CloudLog.i(TAG, "voice check end");
				voiceData = voiceResult.getVoiceData();
				// nonRealtimeRestart resets this to 0, with or without recognition, so listening
				// resumes.
				mRuntimeFlag = RUNTIME_FLAG_STOP;
				// nonRealtimeRecog hands voiceData and the current session to a worker thread and
				// then restarts. A false return means the new session or its begin check failed,
				// which ends the loop.
				if (isNeededToRecognize) {
					if (!nonRealtimeRecog(voiceData)) {
						isReadFlag = false;
					}
				} else {
					// 不识别：结束本次会话，重新开始端点检测
					HciCloudAsr.hciAsrSessionStop(mSession);
					isReadFlag = nonRealtimeRestart();
				}
				break;

			// A full voice buffer is handled like an end of voice after a buffer-full event, so
			// the buffered audio is still recognized when voice was heard.
			case VoiceCheckResult.VAD_BUFF_FULL:
				notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_VOICE_BUFFER_FULL);
				voiceData = voiceResult.getVoiceData();
				mRuntimeFlag = RUNTIME_FLAG_STOP;
				if (isNeededToRecognize) {
					if (!nonRealtimeRecog(voiceData)) {
						isReadFlag = false;
					}
				} else {
					HciCloudAsr.hciAsrSessionStop(mSession);
					isReadFlag = nonRealtimeRestart();
				}
				break;

			case VoiceCheckResult.VAD_NO_VOICE_INPUT:
				notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
				isNeededToRecognize = false;
				HciCloudAsr.hciAsrSessionStop(mSession);
				nonRealtimeRestart();
				break;

			default:
				break;
			}
		}

		CloudLog.i(TAG, "recogWithNonRealtimeMode(): voice check end");

		// The recorder is stopped here on every exit of the loop, including device and engine
		// errors and cancel.
		stopRecorder();

		if (isNotifyRecorder) {
			mAsrCommonRecorder.setRecorderState(1);
		}

		CloudLog.i(TAG, "recogWithNonRealtimeMode() stop ");
		
		//重置数组
		if(isSaveAudioData){
			// The collected chunks become one array written as a single file by savePCMData. An
			// IOException is only printed.
			try {
				baos.flush();
				byte[] tempArr = baos.toByteArray();
				baos.close();
				baos = null;
				savePCMData(tempArr);
				tempArr = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Writes the audio to a numbered .pcm file and returns the number used. The number is the
	 * first byte of config_pcm.txt, or 0 when that file is missing. The file is then rewritten as
	 * ra+1 in a single byte followed by its decimal text in GBK, and only the leading byte is read
	 * back. Example: a leading byte of 7 gives 7.pcm, and the file becomes byte 8 then "8".
	 * write(int) keeps only the low 8 bits, so 255 is followed by 0. Exceptions are printed, and
	 * ra is returned as far as it got.
	 */
	public int savePCMData(byte[] audioData){
		FileOutputStream os;
		int ra = 0;
		
		try {
			String fileDir = "/sdcard/asr_local_dnn_whole";
			
			File dicFile = new File(fileDir);
			if (!dicFile.exists()) {
				dicFile.mkdir();
			}
			
			String configFileName = fileDir + "/config_pcm.txt";
			File configFile = new File(configFileName);
			FileInputStream fis;
			if (configFile.exists()) {
				fis = new FileInputStream(configFile);
				ra = fis.read();
				fis.close();
				
				if(ra >= 2000){
					ra = 0;
				}
				
			}
			File f = new File( fileDir + "/"+ra+".pcm");
			os = new FileOutputStream(f);
			os.write(audioData);
			os.flush();
			os.close();
			
			FileOutputStream fos = new FileOutputStream(configFile);
			fos.write(ra+1);
			fos.write(String.valueOf(ra+1).getBytes("gbk"));
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ra;
	}

	/**
	 * The worker must capture mSession before nonRealtimeRestart replaces it. The worker then
	 * recognizes and stops the old session while capture goes on in the new one. Returns the
	 * restart result.
	 */
	private boolean nonRealtimeRecog(byte[] voiceData) {
		CloudLog.i(TAG, "recognize begin");
		notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
		// 创建识别线程
		new NonRealtimeRecogThread(voiceData, mSession).start();

		return nonRealtimeRestart();
	}

	/**
	 * Sets the flag back to recognizing and opens a fresh session primed with a begin-flag voice
	 * check. Returns false if the session start or the check fails. The check runs even after a
	 * failed start, and each failure is reported as an engine error.
	 */
	private boolean nonRealtimeRestart() {
		boolean isRet = true;
		mRuntimeFlag = RUNTIME_FLAG_RECOGNIZING;
		mSession = new Session();
		int nRet = HciCloudAsr.hciAsrSessionStart(mRecogConfig, mSession);
		if (nRet != 0) {
			CloudLog.e(TAG, "Realtime Mode : recognize Error, Code: " + nRet);
			notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR,
					nRet);
			isRet = false;
		} else {
			CloudLog.d(TAG, "session start: id " + mSession.getSessionId());
		}
		nRet = ASRCommonRecorder.hciAsrVoiceCheck(mSession,
				CHECK_FLAG_BEGIN, new byte[10], mRecogConfig,
				new VoiceCheckResult());
		if (nRet != 0) {
			notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
			isRet = false;
		}
		return isRet;
	}

	private class RealtimeRecogThread extends Thread {
		private Session session;

		public RealtimeRecogThread(Session session) {
			this.session = session;
		}

		public void run() {
			AsrRecogResult asrResult = new AsrRecogResult();
			CloudLog.i(TAG, "Realtime Mode: recog start");
			long tmpTime = 0;
			int errorCode = HciCloudAsr.hciAsrRecog(session, null, mRecogConfig,
					mRecogGrammar, asrResult);
			CloudLog.i(TAG, "Realtime Mode: recog stop");
			CloudLog.v(TAG, "duration: " + tmpTime);
			if (mRuntimeFlag != RUNTIME_FLAG_CANCEL) {
				if (errorCode == 0) {
					CloudLog.i(TAG, "Realtime Mode : recognize success ");
					mAsrCommonRecorder.notifyRecorderRecogFinsh(
							RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE,
							asrResult);
				} else {
					CloudLog.w(TAG, "Realtime Mode : recognize Error, Code: "
							+ errorCode);
					notifyRecorderError(
							RecorderEvent.RECORDER_EVENT_ENGINE_ERROR,
							errorCode);
				}
			}

			HciCloudAsr.hciAsrSessionStop(session);
			CloudLog.d(TAG, "session stop: id " + session.getSessionId());
		}

	}

	/**
	 * Recognizes one captured utterance on the session it was given, then stops that session. A
	 * success is dropped if cancel came in the meantime, but an error is reported regardless.
	 */
	private class NonRealtimeRecogThread extends Thread {
		private byte[] voiceData;
		private Session session;

		public NonRealtimeRecogThread(byte[] voiceData, Session session) {
			this.voiceData = voiceData;
			this.session = session;
		}

		public void run() {
			AsrRecogResult result = new AsrRecogResult();
			int nRet = HciCloudAsr.hciAsrRecog(session, voiceData, mRecogConfig,
					mRecogGrammar, result);
			CloudLog.v(TAG, "recognize error code: " + nRet);
			if (nRet == 0) {
				if (mRuntimeFlag != RUNTIME_FLAG_CANCEL) {
					mAsrCommonRecorder.notifyRecorderRecogFinsh(
							RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE,
							result);
				}
			} else {
				notifyRecorderError(
						RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
			}
			HciCloudAsr.hciAsrSessionStop(session);
			CloudLog.d(TAG, "session stop: id " + session.getSessionId());
		}
	}

	/****************************************
	 ************* 向外部提供的方法 ***********
	 *****************************************/
	@Override
	public void cancel() {
		// The end-of-record event is sent first; then the base cancel runs.
		notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_END_RECORD);
		super.cancel();
	}

	@Override
	public void stop() {
		// Only logged, so a continuous run ends through cancel or an error. The loops set the stop
		// state themselves as a step within each utterance.
		CloudLog.i(TAG, "连续录音识别不支持停止录音");
	}
	
	@Override
	public void confirm(String onText) {
		CloudLog.i(TAG, "连续录音识别不支持上传确认结果");
	}
}
