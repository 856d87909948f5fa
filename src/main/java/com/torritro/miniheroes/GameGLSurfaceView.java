/*
 * Extends the cocos2d-x GL surface view to change how hardware keys are handled. The back key goes
 * to the game as a platform command, the menu key is only logged on the GL thread, and all other
 * keys go to the base class. Touch handling and view setup pass straight to the superclass.
 */
package com.torritro.miniheroes;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.torritro.miniheroes.utils.GameHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

class GameGLSurfaceView extends Cocos2dxGLSurfaceView {
	// ===========================================================
	// Constructors
	// ===========================================================

	public GameGLSurfaceView(Context context) {
		super(context);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void initView(){
		super.initView();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pMotionEvent) {
		return super.onTouchEvent(pMotionEvent);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	    	
    	boolean isHandled = true;
        switch(keyCode) {
        	case KeyEvent.KEYCODE_MENU:
        		// queueEvent runs the logging on the GL rendering thread, not the UI thread that
        		// delivers the key.
        		this.queueEvent(new Runnable() {
                    @Override
                    public void run() {                
                    	GameHelper.logV("keyMenu:" + keyCode);
                    }
                });
                break;
			case KeyEvent.KEYCODE_BACK:
				// The command carries an empty payload, and isHandled stays true, so the key
				// counts as consumed.
				MiniHeroesMainActivity.getInstance().sendCommand(PlatformCommand.OnAndroidReturnKeyPressed.getValue(), "");

				//By default, we won't exit app directly.
				//There are home/back/menu/ soft-keys, let cocos2dx to decide if exit or not.
                break;
            default:
                // Only here can the result be false, so keys the base view ignores can still reach
                // other handlers.
                isHandled = super.onKeyDown(keyCode, event);
                break;
        }
        
        return isHandled;
    }
}
