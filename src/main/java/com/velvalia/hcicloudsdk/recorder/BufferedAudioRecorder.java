/*
 * A loader thread copies chunks from the wrapped recorder into a growable byte array, and read()
 * drains that array on the caller's thread; both go through the synchronized operateBuffer. Calls
 * go initRecorder, startRecorder, read, stopRecorder, releaseRecorder. initRecorder makes a fresh
 * buffer and an unstarted thread. A loader read error makes later reads return -1 until stop or
 * init clears it.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.Arrays;

public class BufferedAudioRecorder implements AudioRecorderInterface {
	private final String TAG = "BufferedAudioRecorder";
	private final int INIT_BUFFER_LENGTH = 512 * 1024;
	private final int BUFFER_INCREMENT_LENGTH = 100 * 1024;
	/**
	 * Set by initRecorder and cleared only by releaseRecorder. A second initRecorder without a
	 * release first waits ten 200 ms sleeps, 2 s in all, then proceeds anyway.
	 */
	private boolean isRecordInit = false;
	private boolean isRecording = false;

	/**
	 * Unread audio is mVoiceBuffer[mVoiceHead, mVoiceTail). Reads advance the head and writes the
	 * tail, and both shift to 0 when data moves to the front.
	 */
	private byte[] mVoiceBuffer = null;
	private int mVoiceHead = 0;
	private int mVoiceTail = 0;
	private int mMinLoadDataBufferSize = 0;

	private AudioRecorderInterface mAudioRecorder = null;
	private LoadVoiceDataThread mWriteVoiceDataThread = null;

	private volatile boolean readFromLocalRecorderError = false;

	/**
	 * 加载本地录音机数据的回调接口
	 */
	private interface LoadThreadCallBack {
		void onReadError();// 加载本地录音机数据错误
	}

	/**
	 * 从本地录音机获取数据的线程
	 */
	private class LoadVoiceDataThread extends Thread {
		final String CLASS = "LoadVoiceDataThread: ";
		private volatile boolean mLoadingContinue = true;
		private LoadThreadCallBack mCallback = null;

		LoadVoiceDataThread(LoadThreadCallBack callBack) {
			mCallback = callBack;
		}

		void cancel() {
			CloudLog.i(TAG, CLASS + "read recorder thread cancel!");
			mLoadingContinue = false;
		}

		public void run() {
			// A non-positive size from the wrapped initRecorder leaves nothing to load, so read
			// keeps returning 0 after start.
			if (mMinLoadDataBufferSize <= 0) {
				return;
			}
			byte buf[] = new byte[mMinLoadDataBufferSize];
			while (mLoadingContinue) {
				// 清空缓存数据
				Arrays.fill(buf, (byte) 0);
				int readLength = mAudioRecorder.read(buf, 0, buf.length);
				// Data is buffered and the loop reads again at once. An empty read waits 150 ms.
				// An error sets the flag that read() checks, then also waits and keeps trying
				// until cancel.
				if (readLength > 0) {
					operateBuffer(buf, 0, readLength, OPERATE_BUFFER_FLAG_WRITE);
					continue;
				} else if (readLength < 0) {
					CloudLog.e(TAG, CLASS + "read form AudioRecord error-->"
							+ readLength);
					mCallback.onReadError();
				}
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return;
		}
	}

	/**
	 * 构造方法
	 * 
	 * @param audioRecorder
	 *            真正的本地录音机引用
	 */
	public BufferedAudioRecorder(AudioRecorderInterface audioRecorder) {
		super();
		if (audioRecorder == null) {
			throw new NullPointerException("本地AudioRecorder为空");
		}
		mAudioRecorder = audioRecorder;
	}

	/**
	 * 写数据进缓存
	 * 
	 * @param buf
	 *            存储要写入的数据
	 * @param len
	 *            数据要写入的长度
	 * @return 写入缓存的字节数目
	 */
	public int writeToBuffer(byte[] buf, int len) {
		if (len > 0) {
			// Growth happens when free tail space is no larger than len. With length 524288, head
			// 0, tail 500000 and len 30000, the free 24288 bytes are too few and 530000 is needed,
			// so one 100 KiB step gives 626688. The recursive call then fits directly, because the
			// new length exceeds tail plus len.
			if ((mVoiceBuffer.length - mVoiceTail) <= len) {// 需要拓展buffer的大小
				CloudLog.i(TAG, "writeToBuffer(): increase buffer");
				// 计算新buffer的大小
				int bufferLength = mVoiceTail + len;
				int newBufferLength = mVoiceBuffer.length;
				while (newBufferLength <= bufferLength) {
					newBufferLength += BUFFER_INCREMENT_LENGTH;
				}

				// 生成并填充新的buffer
				byte[] newBuffer = new byte[newBufferLength];
				System.arraycopy(mVoiceBuffer, mVoiceHead, newBuffer, 0,
						mVoiceTail - mVoiceHead);
				mVoiceTail -= mVoiceHead;
				mVoiceHead = 0;
				mVoiceBuffer = newBuffer;
				System.gc();
				writeToBuffer(buf, len);
			} else {
				// 直接写进预申请的空间中
				System.arraycopy(buf, 0, mVoiceBuffer, mVoiceTail, len);
				mVoiceTail += len;
			}

			// Once consumed bytes pass a third of the array (174762 of 524288), unread bytes move
			// to the front of a new array of the same size, reclaiming tail space.
			if (mVoiceHead > (mVoiceBuffer.length / 3)) {// 从buffer读取了超过整个buffer三分之一的数据，把未读取的数据移动到头部
				CloudLog.i(TAG, "writeToBuffer(): move data");
				byte[] newBuffer = new byte[mVoiceBuffer.length];
				System.arraycopy(mVoiceBuffer, mVoiceHead, newBuffer, 0,
						mVoiceTail - mVoiceHead);
				mVoiceTail -= mVoiceHead;
				mVoiceHead = 0;
				mVoiceBuffer = newBuffer;
				System.gc();
			}
		}

		return len;
	}

	/**
	 * 从缓存中读取数据
	 * 
	 * @param buf
	 *            存放从buffer中读取数据的对象
	 * @param offset
	 *            写入buf的偏移量
	 * @param len
	 *            能够写进buf的最大数据长度
	 * @return 实际读取的数据长度
	 */
	public int readFromBuffer(byte[] buf, int offset, int len) {
		int readLength = 0;
		if (mVoiceTail == mVoiceHead) {// 尚未有数据写进buffer
			readLength = 0;
		} else if ((mVoiceTail - mVoiceHead) >= len) {
			readLength = len;
			System.arraycopy(mVoiceBuffer, mVoiceHead, buf, offset, len);
			mVoiceHead += readLength;
		} else {
			readLength = mVoiceTail - mVoiceHead;
			System.arraycopy(mVoiceBuffer, mVoiceHead, buf, offset,
					mVoiceTail - mVoiceHead);
			mVoiceHead = mVoiceTail;
		}
		return readLength;
	}

	/**
	 * 操作缓存对象，包括从buffer中读数据和向buffer中写数据
	 * 
	 * @param buf
	 *            读出或写入buffer的数据
	 * @param offset
	 *            数据偏移量
	 * @param len
	 *            读出或写入buffer的数据长度
	 * @param flag
	 *            标识符 0 从buffer读 1向buffer写
	 * @return 读出或写入buffer的数据长度
	 */
	private static final int OPERATE_BUFFER_FLAG_READ = 0;
	private static final int OPERATE_BUFFER_FLAG_WRITE = 1;

	/**
	 * One monitor serializes loader writes with consumer reads. Before initRecorder or after
	 * releaseRecorder the buffer is null, and the result is 0. Any flag other than READ writes,
	 * taking bytes from buf[0].
	 */
	private synchronized int operateBuffer(byte[] buf, int offset, int len,
			int flag) {
		if(mVoiceBuffer == null) {
			return 0;
		}
		
		if (flag == OPERATE_BUFFER_FLAG_READ) {
			return readFromBuffer(buf, offset, len);
		} else {
			return writeToBuffer(buf, len);
		}
	}

	/**
	 * Waits while a previous initialization is still marked, then allocates a 512 KiB buffer and
	 * initializes the wrapped recorder. It cancels any earlier loader without joining it and
	 * creates a new one that startRecorder must start. Returns the wrapped size, which the loader
	 * uses as its chunk length.
	 */
	public int initRecorder(String audioFormat) {
		CloudLog.i(TAG, "initRecorder(): enter");
		// 先停止之前的线程，确保本地录音机不会被其他的线程接管

		for (int i = 0; isRecordInit && i < 10; i++) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		mVoiceBuffer = new byte[INIT_BUFFER_LENGTH];
		mVoiceHead = 0;
		mVoiceTail = 0;

		mMinLoadDataBufferSize = mAudioRecorder.initRecorder(audioFormat);

		if (mWriteVoiceDataThread != null) {
			mWriteVoiceDataThread.cancel();
		}
		mWriteVoiceDataThread = new LoadVoiceDataThread(
				new LoadThreadCallBack() {
					public void onReadError() {
						readFromLocalRecorderError = true;
					}
				});

		readFromLocalRecorderError = false;
		isRecordInit = true;
		CloudLog.i(TAG, "initRecorder(): leave");
		return mMinLoadDataBufferSize;
	}

	public void startRecorder() {
		CloudLog.i(TAG, "startRecorder(): enter");
		mAudioRecorder.startRecorder();
		// 启动读本地录音机线程
		mWriteVoiceDataThread.setPriority(Thread.MAX_PRIORITY);
		// A thread starts only once. A second start without a new initRecorder throws; isRecording
		// then stays false, so read() returns -1.
		try {
			mWriteVoiceDataThread.start();
		} catch (IllegalThreadStateException e) {
			e.printStackTrace();
			return;
		}
		isRecording = true;
		CloudLog.i(TAG, "startRecorder(): leave");
	}

	public int read(byte[] voiceData, int offsetInBytes, int sizeInBytes) {
		int readSize = -1;
		// Returns -1 before start, after stop, or once the loader hit a read error. An empty
		// buffer returns 0 after a 50 ms pause, so a polling caller does not spin.
		if (!isRecording || readFromLocalRecorderError) {
			return readSize;
		}
		readSize = operateBuffer(voiceData, offsetInBytes, sizeInBytes,
				OPERATE_BUFFER_FLAG_READ);
		if (readSize == 0) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return readSize;
	}

	public void stopRecorder() {
		CloudLog.i(TAG, "stopRecorder(): enter");
		try {
			if (mWriteVoiceDataThread != null) {
				mWriteVoiceDataThread.cancel();
				// Joining ensures the loader has stopped writing before the wrapped recorder
				// stops. isRecording then goes false, so buffered bytes not yet read are no longer
				// returned.
				mWriteVoiceDataThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (mAudioRecorder != null) {
			mAudioRecorder.stopRecorder();
		}
		readFromLocalRecorderError = false;
		isRecording = false;
		CloudLog.i(TAG, "stopRecorder(): leave");
	}

	public void releaseRecorder() {
		CloudLog.i(TAG, "releaseRecorder(): enter");

		if (isRecording) {
			stopRecorder();
		}

		if (mAudioRecorder != null) {
			mAudioRecorder.releaseRecorder();
		}
		// Dropping the buffer makes operateBuffer return 0. Clearing isRecordInit lets the next
		// initRecorder proceed without waiting.
		mVoiceBuffer = null;
		mVoiceHead = 0;
		mVoiceTail = 0;
		System.gc();
		isRecordInit = false;
		CloudLog.i(TAG, "releaseRecorder(): leave");
	}
}
