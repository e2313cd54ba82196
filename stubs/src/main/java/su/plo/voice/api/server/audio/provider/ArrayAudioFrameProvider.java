// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.server.audio.provider;

import java.util.Arrays;
import su.plo.voice.api.server.PlasmoVoiceServer;

/** Collects 48 kHz mono samples for a sender to play. */
public final class ArrayAudioFrameProvider {
    private short[] samples = new short[0];

    public ArrayAudioFrameProvider(PlasmoVoiceServer voice, boolean stereo) {
    }

    public synchronized void addSamples(short[] more) {
        int at = samples.length;
        samples = Arrays.copyOf(samples, at + more.length);
        System.arraycopy(more, 0, samples, at, more.length);
    }

    /** Host side: how many samples are collected. */
    public synchronized int size() { return samples.length; }

    public synchronized void close() { samples = new short[0]; }
}
