// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: not the real library.
package com.google.android.gms.ads;

public class RequestConfiguration {
	/**
	 * Only the rating is kept, unlike the real class's other settings.
	 */
	private final String maxAdContentRating;

	RequestConfiguration(String maxAdContentRating) {
		this.maxAdContentRating = maxAdContentRating;
	}

	public Builder toBuilder() {
		return new Builder().setMaxAdContentRating(maxAdContentRating);
	}

	public static class Builder {
		private String maxAdContentRating;

		public Builder setMaxAdContentRating(String maxAdContentRating) {
			this.maxAdContentRating = maxAdContentRating;
			return this;
		}

		public RequestConfiguration build() {
			return new RequestConfiguration(maxAdContentRating);
		}
	}
}
