/*
 * Checks GrammarLoader across threads: an id asked for before loading must come only after
 * loading, release must let the loader's thread end, and unloading the id afterwards must fail,
 * even when release comes before run.
 */
package com.velvalia.hcicloudsdk.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;

import org.junit.Test;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class GrammarLoaderTest
{
    @Test
    public void theIdIsGivenOnlyOnceTheGrammarIsLoaded() throws Exception
    {
        GrammarLoader loader = new GrammarLoader("open the door", null);
        FutureTask<Integer> id = new FutureTask<Integer>(() -> loader.getGrammarId().getGrammarId());
        Thread asking = new Thread(id);
        asking.start();
        // Starts the loader only once the asking thread is blocked in getGrammarId (WAITING), so
        // the id is asked for before it exists; the loop also ends if that thread has already
        // died.
        while (asking.isAlive() && asking.getState() != Thread.State.WAITING)
        {
            Thread.sleep(10);
        }
        Thread loading = new Thread(loader);
        loading.start();
        // The timeout turns a lost wake-up into a TimeoutException instead of a hung test.
        int grammarId = id.get(10, TimeUnit.SECONDS);
        loader.release();
        loading.join(5000);
        assertFalse(loading.isAlive());
        assertEquals(loader.getGrammarId().getGrammarId(), grammarId);
        // Loaded, then unloaded at release.
        assertEquals(HciCloudAsr.HCI_ERR_GRAMMAR_INVALID, HciCloudAsr.hciAsrUnloadGrammar(loader.getGrammarId()));
    }

    @Test
    public void aReleaseBeforeTheLoaderRunsStillUnloads() throws Exception
    {
        GrammarLoader loader = new GrammarLoader("open the door", null);
        // Release before run: the 5 s join below fails the test if run still blocks.
        loader.release();
        Thread loading = new Thread(loader);
        loading.start();
        loading.join(5000);
        assertFalse(loading.isAlive());
        assertEquals(HciCloudAsr.HCI_ERR_GRAMMAR_INVALID, HciCloudAsr.hciAsrUnloadGrammar(loader.getGrammarId()));
    }
}
