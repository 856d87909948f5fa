/* Stand-in for the Vungle ad SDK's play settings. */
package com.vungle.publisher;

public class AdConfig {
	private boolean incentivized;
	private Orientation orientation = Orientation.autoRotate;

	public void setIncentivized(boolean incentivized) {
		this.incentivized = incentivized;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}
}
