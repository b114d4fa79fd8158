// Stand-in for the MoPub ad SDK (com.mopub.mobileads.MoPubErrorCode): the one error the stand-in reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL("No ads found.");

	private final String message;

	MoPubErrorCode(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
