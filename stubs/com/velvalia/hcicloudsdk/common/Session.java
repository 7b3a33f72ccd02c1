/*
 * Stand-in for the speech SDK's session handle, which can't be had: the engine stand-in
 * (HciCloudAsr) gives it an id and keeps the session's state under that id.
 */
package com.velvalia.hcicloudsdk.common;

public class Session
{
    private int mSessionId;

    public int getSessionId()
    {
        return mSessionId;
    }

    public void setSessionId(int sessionId)
    {
        mSessionId = sessionId;
    }
}
