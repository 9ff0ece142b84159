// Stand-in for the Flurry analytics SDK's session listener (obfuscated name b).
package com.flurry.android;

public interface b {
    /** onSessionStarted */
    void a();
}
