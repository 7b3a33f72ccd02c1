/*
 * Stand-in for the speech SDK's grammar handle, which can't be had: HciCloudAsr.hciAsrLoadGrammar
 * sets the id of the loaded grammar (ids start at 1; 0 is no grammar loaded).
 */
package com.velvalia.hcicloudsdk.common.asr;

public class AsrGrammarId
{
    private int mGrammarId;

    public int getGrammarId()
    {
        return mGrammarId;
    }

    public void setGrammarId(int grammarId)
    {
        mGrammarId = grammarId;
    }
}
