package com.valnozo.android.viewtrip;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Holds the app's own permission name used for cloud messages.
     */
    public static final class permission {
        /**
         * Permission required to receive Google Cloud Messages
         */
        public static final String C2D_MESSAGE="com.valnozo.android.viewtrip.permission.C2D_MESSAGE";
    }
}
