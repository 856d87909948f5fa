/* Stand-in for the Facebook SDK's profile tracker; it may stop itself from inside its callback. */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {
	private static final List<ProfileTracker> startedTrackers = new CopyOnWriteArrayList<ProfileTracker>();

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void startTracking() {
		if (!startedTrackers.contains(this)) {
			startedTrackers.add(this);
		}
	}

	public void stopTracking() {
		startedTrackers.remove(this);
	}

	static void currentProfileChanged(Profile oldProfile, Profile currentProfile) {
		for (ProfileTracker tracker : startedTrackers) {
			tracker.onCurrentProfileChanged(oldProfile, currentProfile);
		}
	}
}
