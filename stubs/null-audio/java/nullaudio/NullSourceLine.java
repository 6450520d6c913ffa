// A stand-in for a sound device on machines that have none: a SourceDataLine that discards what is
// written to it. While it runs, its buffer empties and its frame position advances at the format's
// frame rate, as on a real device, so write() blocks while the buffer is full and drain() takes time.
package nullaudio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class NullSourceLine extends NullLine implements SourceDataLine {
    private final DataLine.Info info;
    private AudioFormat format = NullMixer.DEFAULT_FORMAT;
    private int bufferSize = halfSecond(format); // bytes
    private long written;   // frames written since open
    private long played;    // frames played when the clock was last set...
    private long clock;     // ...at this System.nanoTime()
    private boolean running;
    private int breaks;     // stop, flush and close end a blocked write or drain

    NullSourceLine(DataLine.Info info) { this.info = info; }

    private static int halfSecond(AudioFormat f) { return (int) (f.getFrameRate() / 2) * f.getFrameSize(); }

    @Override public Line.Info getLineInfo() { return info; }
    @Override public void open() throws LineUnavailableException { open(format); }
    @Override public void open(AudioFormat f) throws LineUnavailableException { open(f, AudioSystem.NOT_SPECIFIED); }

    @Override public synchronized void open(AudioFormat f, int size) throws LineUnavailableException {
        if (isOpen()) {
            if (!f.matches(format)) {
                throw new IllegalStateException("already open in " + format);
            }
            return;
        }
        if (!info.isFormatSupported(f) || f.getFrameRate() <= 0 || f.getFrameSize() <= 0) {
            throw new IllegalArgumentException("unsupported format: " + f);
        }
        size = size > 0 ? size : halfSecond(f);
        format = f;
        bufferSize = Math.max(f.getFrameSize(), size - size % f.getFrameSize());
        written = played = 0;
        running = false;
        super.open();
    }

    @Override public synchronized void close() { super.close(); stop(); }

    @Override public synchronized void start() {
        if (!running) {
            clock = System.nanoTime();
            running = true;
            notifyAll();
        }
    }

    @Override public synchronized void stop() {
        played = position();
        running = false;
        breaks++;
        notifyAll();
    }

    @Override public synchronized void flush() {
        written = played = position();
        clock = System.nanoTime();
        breaks++;
        notifyAll();
    }

    /** Frames played: while running, at the frame rate, until the buffer is empty. */
    private long position() {
        if (!running) {
            return played;
        }
        long now = System.nanoTime();
        long at = played + (long) ((now - clock) / 1e9 * format.getFrameRate());
        if (at < written) {
            return at;
        }
        played = written; // ran dry: the clock waits for the next write
        clock = now;
        return written;
    }

    @Override public synchronized int write(byte[] b, int off, int len) {
        int frame = format.getFrameSize();
        if (len % frame != 0) {
            throw new IllegalArgumentException(len + " bytes is not a whole number of frames");
        }
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException(off + len);
        }
        int done = 0;
        for (int mark = breaks; done < len && isOpen() && mark == breaks; ) {
            int n = Math.min(len - done, available());
            written += n / frame;
            done += n;
            if (done < len && !pause((len - done) / frame)) {
                break;
            }
        }
        return done;
    }

    @Override public synchronized void drain() {
        for (int mark = breaks; running && mark == breaks && position() < written; ) {
            if (!pause(written - position())) {
                break;
            }
        }
    }

    /** Waits about as long as the frames take to play (or, stopped, for a start); false if interrupted. */
    private boolean pause(long frames) {
        try {
            wait(running ? Math.max(1, Math.min(100, (long) (frames * 1000 / format.getFrameRate()))) : 100);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override public synchronized int available() {
        return isOpen() ? bufferSize - (int) (written - position()) * format.getFrameSize() : 0;
    }

    @Override public synchronized boolean isRunning() { return running; }
    @Override public synchronized boolean isActive() { return running && position() < written; }
    @Override public synchronized AudioFormat getFormat() { return format; }
    @Override public synchronized int getBufferSize() { return bufferSize; }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public synchronized long getLongFramePosition() { return position(); }
    @Override public synchronized long getMicrosecondPosition() { return (long) (position() * 1e6 / format.getFrameRate()); }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
}
