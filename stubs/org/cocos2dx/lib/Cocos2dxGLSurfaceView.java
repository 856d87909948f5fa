/*
 * Stand-in for the cocos2d-x engine's GL view. No renderer runs here: queueEvent hands events in
 * order to a handler that stands in for the GL thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private final Handler mGLThread = new Handler(Looper.getMainLooper());

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		initView();
	}

	protected void initView() {
		setFocusableInTouchMode(true);
	}

	@Override
	public void queueEvent(Runnable runnable) {
		mGLThread.post(runnable);
	}
}
