/*
 * Interface for being told content was reset or finished updating, with a success flag.
 */
package com.mivorio.dev710560.app776656;

public interface ContentListener {
	public void onContentReset();
	public void onContentUpdated(boolean success);
}
