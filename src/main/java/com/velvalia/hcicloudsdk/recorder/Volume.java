/*
 * Turns a chunk of PCM audio into a volume level from 0 to 10. The bytes become signed samples,
 * and their standard deviation is scaled against the largest sample value, mapped through a
 * base-10 logarithm, then clamped. Only 8- and 16-bit samples are converted; any other width gives
 * 0.
 */
package com.velvalia.hcicloudsdk.recorder;

/**
 * 负责计算录音音量
 * 
 */
public final class Volume
{

    public static final int MAX_VOLUME = 10;

    /**
     * 计算音量值
     * 
     * @param voiceData
     *            录音数据
     * @param bitsPerSample
     *            采样位数
     * @return 音量
     */
    public static int calculateVolume(byte[] voiceData, int bitsPerSample)
    {
        // 将字节转换为整数
        int[] voiceSwing = convertData(voiceData, bitsPerSample);

        // 计算声音数值的标准差
        if (null == voiceSwing || voiceSwing.length == 0)
        {
            // Empty data, or a width other than 8 or 16, ends here with 0.
            return 0;
        }
        float Ex2 = 0;

        int len = voiceSwing.length;

        for (int m = 0; m < len; m++)
        {
            Ex2 = Ex2 + voiceSwing[m] * voiceSwing[m];
        }

        Ex2 = Ex2 / len;

        float Ex = 0;

        for (int j = 0; j < len; j++)
        {
            Ex = Ex + voiceSwing[j];
        }

        Ex = Ex / len;

        int maxVolumeValue = (int) (Math.pow(2, bitsPerSample - 1) - 1);// 16位时为32767
        // The standard deviation is sqrt(E[x²] − E[x]²). For 16-bit samples, a full-scale sine of
        // amplitude 32767 has a deviation of 32767/√2, so the scaled value is 10 and 10·log10(11)
        // truncates to 10. Amplitude 3277 gives about 1.0 and a volume of 3, and silence gives 0.
        double doubVolumeValue = Math
                .sqrt(Ex2 - Ex * Ex)
                * Math.sqrt(2) * MAX_VOLUME / maxVolumeValue;
        int volume = (int) (10 * Math.log10(doubVolumeValue + 1));

        /** 将音量限制在0到10之间 */
        if (volume < 0)
        {
            volume = 0;
        }

        if (volume > MAX_VOLUME)
        {
            volume = MAX_VOLUME;
        }

        return volume;
    }

    private static int[] convertData(byte[] voiceData, int bitsPerSample)
    {
        int[] voiceSwing = null;
        int len = voiceData.length;

        if (bitsPerSample == 8)
        {
            voiceSwing = new int[len];

            for (int i = 0; i < len; i++)
            {
                // 8-bit bytes are taken as signed values, from -128 to 127.
                voiceSwing[i] = voiceData[i];
            }

            return voiceSwing;
        }
        else if (bitsPerSample == 16)
        {
            // Samples are little-endian byte pairs, and an odd trailing byte is dropped: for
            // example, 5 bytes give 2 samples.
            voiceSwing = new int[len / 2];

            for (int i = 0; i < len / 2; i++)
            {
                voiceSwing[i] = bytes2short(voiceData[i * 2], voiceData[i * 2 + 1]);

            }

            return voiceSwing;
        }
        return voiceSwing;
    }

    // b1 为低字节，b2 为高字节
    private static short bytes2short(byte b1, byte b2)
    {
        short mask = 0xff;
        short temp = 0;
        short res = 0;

        // Masking drops sign extension, and the combined 16 bits are read back as a signed short.
        // For example, b1 0xFE and b2 0xFF give 0xFFFE, which is -2.
        temp = (short) (b2 & mask);
        res |= temp;
        res <<= 8;
        temp = (short) (b1 & mask);
        res |= temp;

        return res;
    }
}
