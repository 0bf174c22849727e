// Stand-in for the legacy Google AdMob SDK's AdRequest (closed SDK jar, not available here).
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
