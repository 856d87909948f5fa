package com.torritro.miniheroes;

import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as Android does, presses back on the game view and prints what native code got. */
public class StartGame extends GameRun {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		launch(null);
		gameView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
