/*
 * Ad type enum whose only value, DEFAULT, is what showBanner passes.
 */
package com.mivorio.dev710560.app776656;

public final class AdSettings {
	public enum Type {
		DEFAULT
	}
}
