// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.server.audio.provider;

import java.util.Arrays;
import su.plo.voice.api.server.PlasmoVoiceServer;

/** Collects 48 kHz samples to be sent as audio frames. */
public final class ArrayAudioFrameProvider {
    private short[] samples = new short[0];
    private boolean closed;

    public ArrayAudioFrameProvider(PlasmoVoiceServer voice, boolean stereo) {
    }

    public void addSamples(short[] more) {
        short[] all = Arrays.copyOf(samples, samples.length + more.length);
        System.arraycopy(more, 0, all, samples.length, more.length);
        samples = all;
    }

    public int sampleCount() { return samples.length; }

    public void close() { closed = true; }

    public boolean isClosed() { return closed; }
}
