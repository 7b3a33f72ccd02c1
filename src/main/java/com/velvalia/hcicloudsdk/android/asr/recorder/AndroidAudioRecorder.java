/*
 * Captures mono 16-bit microphone audio through android.media.AudioRecord behind
 * AudioRecorderInterface. initRecorder picks 8 or 16 kHz from the format name, asks for the
 * minimum buffer size and builds the AudioRecord, retrying on failure. startRecorder begins
 * capture and arms a silence prefix, so read replaces the first five 10 ms frames after start with
 * zeros. stopRecorder and releaseRecorder end capture. Creation, stopping and release lock on
 * this, but read does not.
 */
package com.velvalia.hcicloudsdk.android.asr.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface;

final class AndroidAudioRecorder implements AudioRecorderInterface {
	public static final String TAG = "AndroidAudioRecorder";
	private AudioRecord mAudioRecorder = null;
	private int mSamples = 16000;
	private int mBits = AudioFormat.ENCODING_PCM_16BIT;
	int mRecordMinBuffSize = 0;
	boolean isRecorderInitSucceed = false;

	private boolean mIsFirstVoiceData = false;
	/**
	 * Bytes zeroed since startRecorder; read stops zeroing once this reaches five frames.
	 */
	private int mWriteSilenceVoiceLen = 0;
	private int oneFrameDataLen;// 一帧音频大小

	/**
	 * 初始化本地录音机对象
	 */
	public int initRecorder(String audioFormat) {
		CloudLog.i(TAG, "initRecorder(): inter");

		// 设置录音机对象参数
		initSample(audioFormat);

		// A valid size always rebuilds the recorder. An unsupported size sets -1 and keeps any
		// existing recorder, building one only when none exists.
		boolean resetAudioRecorder = false;

		// 获取AudioRecorder需要的最小缓冲区大小
		mRecordMinBuffSize = AudioRecord.getMinBufferSize(mSamples, AudioFormat.CHANNEL_CONFIGURATION_MONO, mBits);
		CloudLog.v(TAG, "initRecorder(): init recorder args: samples " + mSamples + " bits " + mBits);
		CloudLog.v(TAG, "initRecorder(): min buffer size: " + mRecordMinBuffSize);

		if (AudioRecord.ERROR_BAD_VALUE == mRecordMinBuffSize || AudioRecord.ERROR == mRecordMinBuffSize) {// 传入的参数值不支持录音机
			mRecordMinBuffSize = -1;
		} else {
			resetAudioRecorder = true;
		}

		if (null == mAudioRecorder) {
			resetAudioRecorder = true;
		}

		synchronized (this) {
			if (resetAudioRecorder) {
				// 创建本地录音机
				AudioRecord tmpAudioRecorder = null;
				try {
					tmpAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSamples,
							AudioFormat.CHANNEL_CONFIGURATION_MONO, mBits, mRecordMinBuffSize);
					CloudLog.i(TAG, "initRecorder(): invoke nagetive method AudioRecoder() -- Constructor");
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					tmpAudioRecorder = null;
					mRecordMinBuffSize = -1;
				}

				// Up to six rebuilds follow the first attempt. Each comes after releasing the
				// failed instance and any earlier recorder and waiting 500 ms, so a failing device
				// blocks here about 3 s before -1 is returned.
				int times = 0;
				while (null != tmpAudioRecorder && (tmpAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED)) {
					CloudLog.i(TAG, "initRecorder(): reinit audioRecord!");
					tmpAudioRecorder.release();
					if (times == 6) {// 超过6次初始化录音机失败
						tmpAudioRecorder = null;
						mRecordMinBuffSize = -1;
						break;
					}

					if (mAudioRecorder != null && mAudioRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
						CloudLog.i(TAG, "initRecorder(): try release last recorder!");
						mAudioRecorder.release();
					}

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					try {
						tmpAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSamples,
								AudioFormat.CHANNEL_CONFIGURATION_MONO, mBits, mRecordMinBuffSize);
						CloudLog.i(TAG, "initRecorder(): invoke nagetive method AudioRecoder() -- Constructor again");
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						tmpAudioRecorder = null;
						mRecordMinBuffSize = -1;
					}
					times++;
				}
				// The old recorder is released and replaced. When every attempt failed, the field
				// ends null, so read returns -1 and start and stop do nothing.
				if (mAudioRecorder != null) {
					mAudioRecorder.release();
				}
				mAudioRecorder = null;
				System.gc();
				mAudioRecorder = tmpAudioRecorder;
			} else {
				// 现有AudioRecord能正常使用，无需新建AudioRecorder
			}
		}// synchronized end

		if (mRecordMinBuffSize > 0) {
			isRecorderInitSucceed = true;
		}
		CloudLog.i(TAG, "initRecorder(): leave");

		// The size is -1 on failure. BufferedAudioRecorder uses a positive size as its loader
		// chunk length.
		return mRecordMinBuffSize;
	}

	/**
	 * 从本地录音机读取数据
	 */
	public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		int readSize = -1;
		if (null == mAudioRecorder) {
			return readSize;
		}

		readSize = mAudioRecorder.read(audioData, offsetInBytes, sizeInBytes);
		// At 16 kHz five frames are 1600 bytes. A first 1280-byte read is zeroed whole, a second
		// has its first 320 bytes zeroed, and the third clears the flag. Zeros go to the start of
		// audioData whatever readSize is.
		if (mIsFirstVoiceData) {
			if (mWriteSilenceVoiceLen >= oneFrameDataLen * 5) {
				mIsFirstVoiceData = false;
			} else {
				byte[] zeroFrameData = new byte[oneFrameDataLen * 5];
				if (sizeInBytes >= oneFrameDataLen * 5 - mWriteSilenceVoiceLen) {
					System.arraycopy(zeroFrameData, 0, audioData, 0, oneFrameDataLen * 5 - mWriteSilenceVoiceLen);
					mWriteSilenceVoiceLen = oneFrameDataLen * 5;
				} else {
					System.arraycopy(zeroFrameData, 0, audioData, 0, sizeInBytes);
					mWriteSilenceVoiceLen = mWriteSilenceVoiceLen + sizeInBytes;
				}
			}

		}

		return readSize;
	}

	/**
	 * 释放本地录音机
	 */
	public void releaseRecorder() {
		CloudLog.i(TAG, "releaseRecorder(): enter");
		synchronized (this) {
			if (mAudioRecorder != null) {
				mAudioRecorder.release();
			}
		}

		isRecorderInitSucceed = false;
		mBits = AudioFormat.ENCODING_PCM_16BIT;
		mSamples = 16000;
		mAudioRecorder = null;
		CloudLog.i(TAG, "releaseRecorder(): leave");
	}

	/*
	 * 启动录音机
	 */
	public void startRecorder() {
		if (mAudioRecorder != null) {
			mAudioRecorder.startRecording();
			// Re-arms the silence prefix on every start.
			mIsFirstVoiceData = true;
			mWriteSilenceVoiceLen = 0;
		}
	}

	/*
	 * 停止录音机
	 */
	public void stopRecorder() {
		if (mAudioRecorder != null) {
			synchronized (this) {
				// Checked again inside the lock, because another thread may clear the field after
				// the outer test.
				if ((mAudioRecorder != null)
						&& (mAudioRecorder.getState() != AudioRecord.STATE_UNINITIALIZED))
					mAudioRecorder.stop();
			}
		}
	}

	/**
	 * 初始化录音机参数
	 */
	private void initSample(String voiceFormat) {
		// Matching ignores case. Null or any other name falls back to 16 kHz, and every format
		// uses 16-bit samples.
		if ("pcm8k16bit".equalsIgnoreCase(voiceFormat)) {
			mSamples = 8000;
			mBits = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm16k16bit"
				.equalsIgnoreCase(voiceFormat)) {
			mSamples = 16000;
			mBits = AudioFormat.ENCODING_PCM_16BIT;
		} else {
			mSamples = 16000;
			mBits = AudioFormat.ENCODING_PCM_16BIT;
		}

		// Ten milliseconds of 16-bit mono: 16000 / 100 * 2 = 320 bytes, and 8000 gives 160.
		oneFrameDataLen = mSamples / 100 * 2;
	}
}
