/*
 * A single constant flag; being static, final and true, it is inlined where read.
 */
package com.privotix.unityplugin;

/**
 * Settings of the YouTube live side. Only DEBUG is used here: StreamService logs its steps and
 * errors when it is set.
 */
public class YouTubeApi
{
    public static final boolean DEBUG = true;
}
