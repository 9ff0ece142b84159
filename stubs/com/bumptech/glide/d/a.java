// Stand-in for Glide's GlideModule (obfuscated name d.a).
package com.bumptech.glide.d;

public interface a {
    /** applyOptions */
    void a(com.bumptech.glide.f_2 builder);
}
