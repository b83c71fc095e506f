/*
 * Holds the custom push-message permission name as a string constant.
 */
package com.mitaza.doorbell;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.mitaza.doorbell.permission.JPUSH_MESSAGE";
    }
}
