package com.norvinex.norvinex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest { 
    public static final class permission { 
        /**
         * The package name plus ".permission.C2D_MESSAGE", used for GCM messages.
         */
        public static final String C2D_MESSAGE="com.norvinex.norvinex.permission.C2D_MESSAGE";
    } 
}
