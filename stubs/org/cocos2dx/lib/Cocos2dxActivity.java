/*
 * Stand-in for the cocos2d-x engine's activity (Java part); the engine itself is not rebuilt.
 * onCreate shows the view that onCreateView() makes, and runOnGLThread queues work on it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class Cocos2dxActivity extends Activity {
	private Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
		mGLSurfaceView = onCreateView();
		setContentView(mGLSurfaceView);
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();

	public void runOnGLThread(Runnable runnable) {
		mGLSurfaceView.queueEvent(runnable);
	}

	/** Closes the engine's open edit-box dialogs; this stand-in opens none and only logs the call. */
	public void clearAllEditBoxDialog() {
		Log.d("cocos2dx", "clearAllEditBoxDialog");
	}
}
