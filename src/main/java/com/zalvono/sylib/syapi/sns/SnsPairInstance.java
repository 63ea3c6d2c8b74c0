package com.zalvono.sylib.syapi.sns;

/**
 * An app's pairing with the SNS server: its package and the target id it got (null when unpaired).
 */
public class SnsPairInstance {
    public final String packageName;
    public final Long targetId;

    public SnsPairInstance(String packageName, Long targetId) {
        this.packageName = packageName;
        this.targetId = targetId;
    }
}
