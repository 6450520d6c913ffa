// A stand-in for a sound device on machines that have none: what its mixer and its lines have in
// common, a Line with no controls that sends no events.
package nullaudio;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class NullLine implements Line {
    private volatile boolean open;

    @Override public void open() throws LineUnavailableException { open = true; }
    @Override public void close() { open = false; }
    @Override public boolean isOpen() { return open; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type type) { return false; }
    @Override public Control getControl(Control.Type type) { throw new IllegalArgumentException("no " + type + " control"); }
    /**
     * Listeners get no OPEN, CLOSE, START or STOP events here, unlike Java Sound lines.
     */
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
