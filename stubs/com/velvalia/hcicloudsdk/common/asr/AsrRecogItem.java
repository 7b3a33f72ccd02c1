/*
 * Stand-in for one item of the speech SDK's recognition result, which can't be had: the text that
 * the engine stand-in recognised and its decoder score.
 */
package com.velvalia.hcicloudsdk.common.asr;

public class AsrRecogItem
{
    private final String mText;
    private final float mScore;

    public AsrRecogItem(String text, float score)
    {
        mText = text;
        mScore = score;
    }

    public String getText()
    {
        return mText;
    }

    public float getScore()
    {
        return mScore;
    }
}
