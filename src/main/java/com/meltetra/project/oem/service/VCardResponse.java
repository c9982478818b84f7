package com.meltetra.project.oem.service;

import com.meltetra.project.oem.IVCard;
import com.meltetra.project.oem.UserProfile;

/**
 * One person's profile, as the vCard manager read it from their vCard.
 */
public class VCardResponse extends IVCard.IVCardStub {

	private final UserProfile profile;

	public VCardResponse(UserProfile profile) {
		this.profile = profile;
	}

	@Override
	public UserProfile getVCard() {
		// The same profile object is returned each time, so changes made to it are seen by later
		// callers.
		return profile;
	}
}
