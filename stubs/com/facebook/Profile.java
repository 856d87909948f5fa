/* Stand-in for the Facebook SDK's profile of the signed-in user; a change tells the started trackers. */
package com.facebook;

public class Profile {
	private static Profile currentProfile;
	private final String id;

	public Profile(String id) {
		this.id = id;
	}

	public static Profile getCurrentProfile() {
		return currentProfile;
	}

	public static void setCurrentProfile(Profile profile) {
		Profile oldProfile = currentProfile;
		currentProfile = profile;
		String oldId = oldProfile == null ? null : oldProfile.id;
		String newId = profile == null ? null : profile.id;
		if (oldId == null ? newId != null : !oldId.equals(newId)) {
			ProfileTracker.currentProfileChanged(oldProfile, profile);
		}
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "Profile{id=" + id + "}";
	}
}
