/*
 * Stand-in for the speech SDK's recognition engine (a native engine and a cloud service, which
 * can't be had), with the members that the recorder calls. Recognition is handed on to CMU Sphinx4
 * and its US English model; the voice check is VoiceDetector's.
 */
package com.velvalia.hcicloudsdk.api.asr;

import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.common.asr.AsrGrammarId;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogItem;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.recorder.VoiceCheckResult;

import edu.cmu.sphinx.api.Configuration;
import edu.cmu.sphinx.api.SpeechResult;
import edu.cmu.sphinx.api.StreamSpeechRecognizer;
import edu.cmu.sphinx.frontend.feature.LiveCMN;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class HciCloudAsr
{
    public static final int HCI_ERR_NONE = 0;
    public static final int HCI_ERR_SESSION_INVALID = 1;
    public static final int HCI_ERR_GRAMMAR_INVALID = 2;
    public static final int HCI_ERR_GRAMMAR_EMPTY = 3;
    public static final int HCI_ERR_PARAM_INVALID = 4;
    public static final int HCI_ERR_RECOGNIZE_FAILED = 5;
    /** Realtime mode: more audio is wanted. */
    public static final int HCI_ERR_ASR_REALTIME_WAITING = 211;
    /** Realtime mode: the voice has ended; the result holds its text. */
    public static final int HCI_ERR_ASR_REALTIME_END = 214;

    private static final String MODEL = "resource:/edu/cmu/sphinx/models/en-us/";

    /**
     * A Sphinx recognizer whose LiveCMN starts each utterance afresh: LiveCMN keeps the cepstral
     * mean of one utterance for the next and has no reset, which skews the next result.
     */
    private static final class Recognizer extends StreamSpeechRecognizer
    {
        private final LiveCMN mCmn;
        private final Field mCmnSum;

        Recognizer(Configuration configuration) throws IOException, ReflectiveOperationException
        {
            super(configuration);
            mCmn = context.getInstance(LiveCMN.class);
            mCmnSum = LiveCMN.class.getDeclaredField("sum");
            mCmnSum.setAccessible(true);
        }

        void start(byte[] pcm) throws ReflectiveOperationException
        {
            mCmnSum.set(mCmn, null);
            startRecognition(new ByteArrayInputStream(pcm));
        }
    }

    private static final class SessionState
    {
        VoiceDetector detector;
        ArrayList<AsrRecogItem> endedItems;
    }

    private static final AtomicInteger sNextId = new AtomicInteger(1);
    private static final Map<Integer, SessionState> sSessions = new ConcurrentHashMap<Integer, SessionState>();
    private static final Map<Integer, String> sGrammars = new ConcurrentHashMap<Integer, String>();
    // One recognizer for the language model (key "") and one for each grammar (key: its JSGF).
    private static final Map<String, Recognizer> sRecognizers = new HashMap<String, Recognizer>();

    public static int hciAsrSessionStart(String config, Session session)
    {
        int id = sNextId.getAndIncrement();
        sSessions.put(id, new SessionState());
        session.setSessionId(id);
        return HCI_ERR_NONE;
    }

    public static int hciAsrSessionStop(Session session)
    {
        return sSessions.remove(session.getSessionId()) == null ? HCI_ERR_SESSION_INVALID : HCI_ERR_NONE;
    }

    /**
     * Keeps the phrases (one a line) under a new id, as a JSGF grammar.
     */
    public static int hciAsrLoadGrammar(String config, String grammarData, AsrGrammarId grammarId)
    {
        StringBuilder rule = new StringBuilder();
        for (String line : grammarData.split("\n"))
        {
            String phrase = line.toLowerCase().replaceAll("[^a-z0-9' ]", " ").trim().replaceAll(" +", " ");
            if (!phrase.isEmpty())
            {
                rule.append(rule.length() == 0 ? "" : " | ").append(phrase);
            }
        }
        if (rule.length() == 0)
        {
            return HCI_ERR_GRAMMAR_EMPTY;
        }
        int id = sNextId.getAndIncrement();
        sGrammars.put(id, "#JSGF V1.0;\ngrammar phrases;\npublic <phrase> = " + rule + ";\n");
        grammarId.setGrammarId(id);
        return HCI_ERR_NONE;
    }

    public static int hciAsrUnloadGrammar(AsrGrammarId grammarId)
    {
        return sGrammars.remove(grammarId.getGrammarId()) == null ? HCI_ERR_GRAMMAR_INVALID : HCI_ERR_NONE;
    }

    /**
     * Not realtime: recognises data. Realtime: data is gathered and voice-checked, 211 asks for
     * more, 214 tells that the voice ended; null data gives the text of what was gathered and
     * clears it for the next utterance.
     *
     * @param grammar null, or the id of a loaded grammar
     */
    public static int hciAsrRecog(Session session, byte[] data, String config, String grammar,
            AsrRecogResult result)
    {
        SessionState state = sSessions.get(session.getSessionId());
        if (state == null)
        {
            return HCI_ERR_SESSION_INVALID;
        }
        String jsgf = "";
        if (grammar != null)
        {
            try
            {
                jsgf = sGrammars.get(Integer.valueOf(grammar));
            }
            catch (NumberFormatException e)
            {
                jsgf = null;
            }
            if (jsgf == null)
            {
                return HCI_ERR_GRAMMAR_INVALID;
            }
        }
        result.setRecogItemList(new ArrayList<AsrRecogItem>());
        AsrConfig asrConfig = new AsrConfig();
        asrConfig.parseStringConfig(config);
        int sampleRate = VoiceDetector.sampleRate(asrConfig);
        String realtime = asrConfig.getParam("realtime");
        if (!"yes".equals(realtime) && !"rt".equals(realtime))
        {
            if (data == null)
            {
                return HCI_ERR_PARAM_INVALID;
            }
            return recognize(data, sampleRate, jsgf, result);
        }
        if (data != null)
        {
            if (state.detector == null)
            {
                state.detector = new VoiceDetector(config, false);
            }
            int voiceState = state.detector.check(data, false);
            if (voiceState != VoiceCheckResult.VAD_VOICE_END && voiceState != VoiceCheckResult.VAD_BUFF_FULL)
            {
                return HCI_ERR_ASR_REALTIME_WAITING;
            }
            int ret = recognize(state.detector.getVoice(), sampleRate, jsgf, result);
            state.endedItems = result.getRecogItemList();
            return ret == HCI_ERR_NONE ? HCI_ERR_ASR_REALTIME_END : ret;
        }
        int ret = HCI_ERR_NONE;
        if (state.endedItems != null)
        {
            result.setRecogItemList(state.endedItems);
        }
        else if (state.detector != null && state.detector.hasVoice())
        {
            ret = recognize(state.detector.getVoice(), sampleRate, jsgf, result);
        }
        state.detector = null;
        state.endedItems = null;
        return ret;
    }

    /**
     * The voice check: status 0 begins it on the session, 1 adds a middle segment, 2 the last one.
     */
    public static int hciAsrVoiceCheck(Session session, int status, byte[] data, String config,
            VoiceCheckResult result)
    {
        SessionState state = sSessions.get(session.getSessionId());
        if (state == null)
        {
            return HCI_ERR_SESSION_INVALID;
        }
        if (status == 0)
        {
            state.detector = new VoiceDetector(config, true);
            return HCI_ERR_NONE;
        }
        if (state.detector == null || (status != 1 && status != 2))
        {
            return HCI_ERR_PARAM_INVALID;
        }
        int voiceState = state.detector.check(data, status == 2);
        result.setVoiceCheckState(voiceState);
        if (voiceState == VoiceCheckResult.VAD_VOICE_END || voiceState == VoiceCheckResult.VAD_USER_STOP
                || voiceState == VoiceCheckResult.VAD_BUFF_FULL)
        {
            result.setVoiceData(state.detector.getVoice());
        }
        return HCI_ERR_NONE;
    }

    /**
     * Decodes 16-bit mono PCM (8 kHz is brought to 16 kHz first), one utterance at a time.
     */
    private static int recognize(byte[] pcm, int sampleRate, String jsgf, AsrRecogResult result)
    {
        if (sampleRate == 8000)
        {
            pcm = upsample(pcm);
        }
        StringBuilder text = new StringBuilder();
        float score = 0;
        synchronized (sRecognizers)
        {
            try
            {
                Recognizer recognizer = sRecognizers.get(jsgf);
                if (recognizer == null)
                {
                    recognizer = createRecognizer(jsgf);
                    sRecognizers.put(jsgf, recognizer);
                }
                recognizer.start(pcm);
                SpeechResult speechResult;
                while ((speechResult = recognizer.getResult()) != null)
                {
                    String hypothesis = speechResult.getHypothesis().trim();
                    if (!hypothesis.isEmpty())
                    {
                        text.append(text.length() == 0 ? "" : " ").append(hypothesis);
                        score += speechResult.getResult().getBestToken().getScore();
                    }
                }
                recognizer.stopRecognition();
            }
            catch (IOException | ReflectiveOperationException | RuntimeException e)
            {
                e.printStackTrace();
                return HCI_ERR_RECOGNIZE_FAILED;
            }
        }
        if (text.length() > 0)
        {
            result.getRecogItemList().add(new AsrRecogItem(text.toString(), score));
        }
        return HCI_ERR_NONE;
    }

    private static Recognizer createRecognizer(String jsgf) throws IOException, ReflectiveOperationException
    {
        Configuration configuration = new Configuration();
        configuration.setAcousticModelPath(MODEL + "en-us");
        configuration.setDictionaryPath(MODEL + "cmudict-en-us.dict");
        if (jsgf.isEmpty())
        {
            configuration.setLanguageModelPath(MODEL + "en-us.lm.bin");
        }
        else
        {
            Path dir = Files.createTempDirectory("asr-grammar");
            Path file = Files.write(dir.resolve("phrases.gram"), jsgf.getBytes(StandardCharsets.UTF_8));
            file.toFile().deleteOnExit();
            dir.toFile().deleteOnExit();
            configuration.setGrammarPath(dir.toString());
            configuration.setGrammarName("phrases");
            configuration.setUseGrammar(true);
        }
        return new Recognizer(configuration);
    }

    private static byte[] upsample(byte[] pcm)
    {
        int samples = pcm.length / 2;
        byte[] out = new byte[samples * 4];
        for (int i = 0; i < samples; i++)
        {
            int s0 = (pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8);
            int s1 = i + 1 < samples ? (pcm[2 * i + 2] & 0xff) | (pcm[2 * i + 3] << 8) : s0;
            int mid = (s0 + s1) / 2;
            out[4 * i] = pcm[2 * i];
            out[4 * i + 1] = pcm[2 * i + 1];
            out[4 * i + 2] = (byte) mid;
            out[4 * i + 3] = (byte) (mid >> 8);
        }
        return out;
    }
}
