package com.mivorio.dev710560.app776656;

/**
 * No instance member is exposed; the holder class defers creation until first access.
 */
public final class ConfigSingleton {
	
	/**
	 * Holds the lazily created instance.
	 */
	static final class ConfigHolder {
		/**
		 * The singleton instance of this object.
		 */
		public static final ConfigSingleton INSTANCE = new ConfigSingleton();
	}
	/**
	 * Private constructor prevents instantiation outside this class.
	 */
	private ConfigSingleton() {}
}
