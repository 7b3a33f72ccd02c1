/*
 * Stand-in for the speech SDK's config class, which can't be had: parses "key=value,key=value".
 */
package com.velvalia.hcicloudsdk.common.asr;

import java.util.HashMap;
import java.util.Map;

public class AsrConfig
{
    private final Map<String, String> mParams = new HashMap<String, String>();

    public void parseStringConfig(String config)
    {
        if (config == null)
        {
            return;
        }
        for (String item : config.split(","))
        {
            int eq = item.indexOf('=');
            if (eq > 0)
            {
                mParams.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
            }
        }
    }

    public String getParam(String key)
    {
        return mParams.get(key);
    }
}
