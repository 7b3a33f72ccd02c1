/*
 * Captures mono, little-endian, signed PCM from a Java Sound capture line. initRecorder sets the
 * rate from a format string, opens the line, and returns its buffer size, or -1 on failure.
 * startRecorder must run before read. After each start, read zeroes the first five 10 ms frames of
 * audio, tracking progress across calls.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

final class PcAudioRecorder implements AudioRecorderInterface {
	private final String TAG = this.getClass().getSimpleName();

	private TargetDataLine mTargetDataLine;

	private AudioFormat audioFormat = null;
	private int mBuffSize;

	private int samples; // 采样率
	private int bits; // 采样位数

	private int oneFrameDataLen;
	boolean isFirstVoiceData = false;
	int writeSilenceVoiceLen = 0;

	public PcAudioRecorder() {
	}

	// 初始化录音机
	@Override
	public int initRecorder(String voiceFormat) {
		// 初始化采样参数
		initSample(voiceFormat);

		// Each frame is bits/8 bytes for one channel, the frame rate equals the sample rate, and
		// false selects little-endian.
		audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, samples, bits, 1, bits / 8, samples, false);

		DataLine.Info dataLineinfo = new DataLine.Info(TargetDataLine.class, audioFormat);

		try {
			mTargetDataLine = (TargetDataLine) AudioSystem.getLine(dataLineinfo);

			if (mTargetDataLine == null) {
				return -1;
			}
			mTargetDataLine.open(audioFormat);
			// 获取缓存区的大小
			mBuffSize = mTargetDataLine.getBufferSize();
			CloudLog.i(TAG, "mBuffSize = " + mBuffSize);
		} catch (LineUnavailableException | IllegalArgumentException e) {
			mTargetDataLine = null;
			mBuffSize = -1;
			CloudLog.i(TAG, "录音机开启失败! ");
			e.printStackTrace();
		}

		return mBuffSize;
	}

	// 读录音
	@Override
	public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		int readLen = mTargetDataLine.read(audioData, offsetInBytes, sizeInBytes);
		// 录音开始后，先用静音数据覆盖前5帧
		if (isFirstVoiceData) {
			// At 16 kHz, five frames are 1600 bytes; the flag clears on the first read after all
			// of them are zeroed.
			if (writeSilenceVoiceLen >= (oneFrameDataLen * 5)) {
				isFirstVoiceData = false;
			} else {
				byte[] silenceVoiceData = new byte[oneFrameDataLen * 5];

				// Zeroes only the remaining silence when the request covers it, else the whole
				// request; e.g. 1024 bytes then 576.
				if (sizeInBytes >= (oneFrameDataLen * 5 - writeSilenceVoiceLen)) {
					System.arraycopy(silenceVoiceData, 0, audioData, 0, oneFrameDataLen * 5 - writeSilenceVoiceLen);
					writeSilenceVoiceLen = oneFrameDataLen * 5;
				} else {
					System.arraycopy(silenceVoiceData, 0, audioData, 0, sizeInBytes);
					writeSilenceVoiceLen += sizeInBytes;
				}
			}
		}
		return readLen;
	}

	// 释放录音机
	@Override
	public void releaseRecorder() {
		mTargetDataLine.close();
	}

	// 开启录音
	@Override
	public void startRecorder() {
		mTargetDataLine.start();
		// Resets tracking so every start silences the first frames again.
		isFirstVoiceData = true;
		writeSilenceVoiceLen = 0;
	}

	// 停止录音
	@Override
	public void stopRecorder() {
		mTargetDataLine.stop();
	}

	private void initSample(String audioFormat) {
		if ("pcm8k16bit".equalsIgnoreCase(audioFormat)) {
			this.samples = 8000;
			this.bits = 16;
		} else if ("pcm16k16bit".equalsIgnoreCase(audioFormat)) {
			this.samples = 16000;
			this.bits = 16;
		} else {
			// Any other format string falls back to 16 kHz, 16-bit.
			this.samples = 16000;
			this.bits = 16;
		}
		// 每帧10毫秒的16位数据长度
		oneFrameDataLen = samples / 100 * 2;
	}

}
