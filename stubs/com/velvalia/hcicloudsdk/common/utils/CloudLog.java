/*
 * Stand-in for the speech SDK's log class, which can't be had: hands each line on to
 * java.util.logging under the logger "hcicloudsdk" (v FINEST, d FINE, i INFO, w WARNING, e SEVERE).
 */
package com.velvalia.hcicloudsdk.common.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class CloudLog
{
    private static final Logger LOGGER = Logger.getLogger("hcicloudsdk");

    public static void v(String tag, String msg)
    {
        LOGGER.log(Level.FINEST, tag + ": " + msg);
    }

    public static void d(String tag, String msg)
    {
        LOGGER.log(Level.FINE, tag + ": " + msg);
    }

    public static void i(String tag, String msg)
    {
        LOGGER.log(Level.INFO, tag + ": " + msg);
    }

    public static void w(String tag, String msg)
    {
        LOGGER.log(Level.WARNING, tag + ": " + msg);
    }

    public static void e(String tag, String msg)
    {
        LOGGER.log(Level.SEVERE, tag + ": " + msg);
    }
}
