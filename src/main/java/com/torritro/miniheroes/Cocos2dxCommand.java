/*
 * Wraps an integer command and a string parameter in a Runnable that, when run, passes both to the
 * main activity's SendCommand.
 */
package com.torritro.miniheroes;

/**
 * Command sent from Java to Cocos2dx
 *
 */
public class Cocos2dxCommand implements Runnable {
	private int command;
	private String param;
	
	public Cocos2dxCommand( int command, String param) {
		this.command = command;
		this.param = param;
	}
	@Override
	public void run() {
		MiniHeroesMainActivity.getInstance().SendCommand(command,param);
	}
}
