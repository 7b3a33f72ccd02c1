/*
 * Loads a recognition grammar on its own thread, keeps it loaded while it is in use, and unloads
 * it once released. run loads under mLock and wakes any getGrammarId callers. It then waits on the
 * loader's own monitor until release clears mIsActive, and then unloads. getGrammarId may be
 * called from other threads before loading ends, and it blocks until loading has finished.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.asr.AsrGrammarId;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * 语法加载线程，加载语法后等待使用，释放后卸载语法
 */
class GrammarLoader implements Runnable {
	private final String TAG = "GrammarLoader";
	
	private String mConfig;
	private String mGrammarData;

	private AsrGrammarId mGrammarId;
	
	/**
	 * A zero-length array used only as a monitor. getGrammarId blocks until the grammar is
	 * loaded.
	 */
	private byte [] mLock;
	private boolean mIsActive;
	private boolean mIsLoaded;
	
	public GrammarLoader(String grammarData, String config) {
		mGrammarId = new AsrGrammarId();
		mLock = new byte[0];
		mGrammarData = grammarData;
		mConfig = config;
		// If release() clears this before or during loading, run skips the wait and unloads at once.
		mIsActive = true;
	}
	@Override
	public void run() {
		CloudLog.i(TAG, "run(): enter");
		
		// 加载语法
		synchronized (mLock) {
			
			CloudLog.v(TAG, "run(): config-->" + mConfig);
			CloudLog.v(TAG, "run(): grammar-->" + mGrammarData);
			
			long startLoadGrammarTime = System.currentTimeMillis();
			int nRet = HciCloudAsr.hciAsrLoadGrammar(mConfig, mGrammarData, mGrammarId);
			CloudLog.i(TAG, "run(): loader grammar duration: " + (System.currentTimeMillis() - startLoadGrammarTime));
			// mIsLoaded is set and waiters are woken even when loading failed, so getGrammarId
			// does not block forever. After a failure, run returns without waiting or unloading.
			mIsLoaded = true;
			mLock.notifyAll();

			if (nRet != 0) {
				CloudLog.e(TAG, "run(): load grammar failed-->" + nRet);
				return;
			}
		}
		
		if (mIsActive) {
			CloudLog.i(TAG, "run(): load grammar succeed, waitting for using ... ");
			// 处于等待状态，直到线程被激活
			synchronized (this) {

				try {
					// The loop re-checks the flag after each wakeup, so only release, which clears
					// the flag before notifying, lets unloading start. An interrupt also ends the
					// wait.
					while (mIsActive) {
						this.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			CloudLog.i(TAG, "run(): use grammar finished, ready to unload");
		} else {
			CloudLog.w(TAG, "run(): loading grammar revoke ... ");
		}
		
		int hciNetRet = HciCloudAsr.hciAsrUnloadGrammar(mGrammarId);
		CloudLog.i(TAG, "run(): unload grammar-->" + hciNetRet);
	}

	/**
	 * Returns the id object filled by the load call whether or not it succeeded. An interrupt ends
	 * the wait early and returns it as it stands.
	 */
	public AsrGrammarId getGrammarId() {
		synchronized (mLock) {
			try {
				while (!mIsLoaded) {
					mLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return mGrammarId;
		}
	}

	public void release() {
		mIsActive = false;
		// 激活线程
		synchronized (this) {
			this.notifyAll();
		}
	}
	
	/**
	 * Only the grammar text is compared; config is ignored, and a null grammar never matches.
	 */
	public boolean isSame(String grammarData, String config) {
		if (grammarData != null && grammarData.equals(mGrammarData)) {
			return true;
		} else {
			return false;
		}
	}
}
