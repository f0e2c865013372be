/*
 * Checks that the version number reported by VERSION is exactly 1.0.14.
 */
package com.alibaba.druid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VERSIONTest {

    @Test
    public void versionNumberJoinsThePartsWithDots() {
        assertEquals("1.0.14", VERSION.getVersionNumber());
    }
}
