// Stand-in for the ad SDK, which no registry serves: only the error type its listener names.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
	}
}
