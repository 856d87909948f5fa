/*
 * Assigns fixed integer codes to platform events, and getValue returns the code that is passed to
 * sendCommand, as the back-key handler does.
 */
package com.torritro.miniheroes;

public enum PlatformCommand {
	// Common
	OnVideoAdsFinished(0x01),
	OnAndroidReturnKeyPressed(0x02),
	PayDetailsListReturned(0x03),
	PayPurchaseRequestReturned(0x04),
	OnFacebookLogined(0x0B),
	OnFacebookInviteRequestSent(0x0C),
	OnFacebookInviteRequestsReturn(0x0D),
	OnFacebookShareAppCallback(0x0E);
	
	int command = -1;
	private PlatformCommand(int value) {
		this.command = value;
	}
	
	public int getValue() {
		return this.command;
	}
}
