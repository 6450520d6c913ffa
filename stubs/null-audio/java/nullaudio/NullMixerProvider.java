// A stand-in for a sound device on machines that have none (no sound card, CI): it gives Java Sound
// one mixer whose lines play nothing. Registered in META-INF/services.
package nullaudio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class NullMixerProvider extends MixerProvider {
    private static final Mixer MIXER = new NullMixer();

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {NullMixer.INFO}; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != NullMixer.INFO) {
            throw new IllegalArgumentException("not a mixer of this provider: " + info);
        }
        return MIXER;
    }
}
