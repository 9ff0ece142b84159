// Stand-in for Glide's GlideBuilder (obfuscated name f_2): holds the decode format.
package com.bumptech.glide;

public class f_2 {
    public com.bumptech.glide.load.DecodeFormat g;
}
