// A stand-in for a sound device on machines that have none: a mixer that gives out any number of
// source lines (NullSourceLine) in the common PCM formats, and no target lines.
package nullaudio;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

final class NullMixer extends NullLine implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Null audio", "sims2 stubs",
            "Stand-in for a missing sound device: plays nothing", "1.0") { };
    static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100, 16, 2, true, false);
    private static final int ANY = AudioSystem.NOT_SPECIFIED;
    private static final Line[] NO_LINES = {};
    private static final Line.Info[] NONE = {};
    private final DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, formats(), ANY, ANY);

    /** Signed 8 to 32 bits in either byte order, and unsigned 8 bits; mono or stereo; any rate. */
    private static AudioFormat[] formats() {
        List<AudioFormat> formats = new ArrayList<>();
        for (int channels = 1; channels <= 2; channels++) {
            formats.add(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, 8, channels, channels, ANY, false));
            for (int bits = 8; bits <= 32; bits += 8) {
                for (boolean bigEndian : new boolean[] {false, true}) {
                    formats.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, bits, channels,
                            channels * bits / 8, ANY, bigEndian));
                }
            }
        }
        return formats.toArray(new AudioFormat[0]);
    }

    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {lineInfo}; }
    @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : NONE; }
    @Override public Line.Info[] getTargetLineInfo() { return NONE; }
    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return NONE; }
    @Override public boolean isLineSupported(Line.Info info) { return info.matches(lineInfo); }
    @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? ANY : 0; }
    /**
     * Open lines are not tracked, so this stays empty even while lines obtained from getLine are
     * open. Java Sound's Mixer contract lists the currently open source lines here.
     */
    @Override public Line[] getSourceLines() { return NO_LINES; }
    @Override public Line[] getTargetLines() { return NO_LINES; }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
    @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }

    @Override public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("not supported: " + info);
        }
        return new NullSourceLine(lineInfo);
    }
}
