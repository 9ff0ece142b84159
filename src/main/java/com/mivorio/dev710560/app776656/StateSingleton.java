package com.mivorio.dev710560.app776656;

/**
 * No instance member is exposed; the holder class defers creation until first access.
 */
public final class StateSingleton {
	
	/**
	 * Holds the lazily created instance.
	 */
	static final class StateHolder {
		/**
		 * The singleton instance of this object.
		 */
		public static final StateSingleton INSTANCE = new StateSingleton();
	}
	/**
	 * Private constructor prevents instantiation outside this class.
	 */
	private StateSingleton() {}
}
