/*
 * Stand-in for the speech SDK's recognition result, which can't be had: each call of
 * HciCloudAsr.hciAsrRecog sets its items (none when nothing was recognised).
 */
package com.velvalia.hcicloudsdk.common.asr;

import java.util.ArrayList;

public class AsrRecogResult
{
    private ArrayList<AsrRecogItem> mRecogItemList = new ArrayList<AsrRecogItem>();

    public ArrayList<AsrRecogItem> getRecogItemList()
    {
        return mRecogItemList;
    }

    public void setRecogItemList(ArrayList<AsrRecogItem> recogItemList)
    {
        mRecogItemList = recogItemList;
    }
}
