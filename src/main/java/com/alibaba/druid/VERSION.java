/*
 * Holds the version parts as constants; getVersionNumber joins them with dots, giving "1.0.14".
 */
package com.alibaba.druid;

public final class VERSION {
    public static final int MajorVersion   = 1;
    public static final int MinorVersion   = 0;
    public static final int RevisionVersion  = 14;
    public static String getVersionNumber() {
        return MajorVersion + "." + MinorVersion + "." + RevisionVersion;
    }
}
