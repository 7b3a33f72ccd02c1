/*
 * Stand-in for a microphone, which these machines don't have: a Java Sound MixerProvider whose
 * mixer serves a TargetDataLine (16-bit mono PCM, 16 kHz or 8 kHz) that plays the WAV file named
 * by the system property "microphone.file", converted by Java Sound to the line's format and paced
 * like a real microphone, then gives silence until it is stopped or closed. Without the property
 * it offers no mixer, so a real microphone, where there is one, is used.
 */
package microphone;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class WavMicrophoneProvider extends MixerProvider
{
    public static final String PROPERTY = "microphone.file";

    private static final Mixer.Info MIXER_INFO = new Mixer.Info("WAV microphone", "stubs",
            "plays the file named by " + PROPERTY, "1.0")
    {
    };

    private static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class,
            new AudioFormat[] {new AudioFormat(16000, 16, 1, true, false), new AudioFormat(8000, 16, 1, true, false)},
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    @Override
    public Mixer.Info[] getMixerInfo()
    {
        return System.getProperty(PROPERTY) == null ? new Mixer.Info[0] : new Mixer.Info[] {MIXER_INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info)
    {
        if (!MIXER_INFO.equals(info) || System.getProperty(PROPERTY) == null)
        {
            throw new IllegalArgumentException("no such mixer: " + info);
        }
        return new WavMixer();
    }

    /** A line without controls or listeners. */
    private abstract static class PlainLine implements Line
    {
        public Control[] getControls()
        {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control)
        {
            return false;
        }

        public Control getControl(Control.Type control)
        {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are dropped, so no OPEN, CLOSE, START or STOP LineEvent is ever sent, unlike a
         * Java Sound line, which tells its listeners of each such change.
         */
        public void addLineListener(LineListener listener)
        {
        }

        public void removeLineListener(LineListener listener)
        {
        }
    }

    private static final class WavMixer extends PlainLine implements Mixer
    {
        public Mixer.Info getMixerInfo()
        {
            return MIXER_INFO;
        }

        public Line.Info[] getSourceLineInfo()
        {
            return new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo()
        {
            return new Line.Info[] {LINE_INFO};
        }

        public Line.Info[] getSourceLineInfo(Line.Info info)
        {
            return new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info)
        {
            return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info)
        {
            return info.matches(LINE_INFO);
        }

        public Line getLine(Line.Info info)
        {
            if (!isLineSupported(info))
            {
                throw new IllegalArgumentException("not supported: " + info);
            }
            return new WavLine();
        }

        public int getMaxLines(Line.Info info)
        {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines()
        {
            return new Line[0];
        }

        /**
         * Always empty, even while a WavLine is open, whereas a Java Sound mixer lists the target
         * lines currently open to it.
         */
        public Line[] getTargetLines()
        {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync)
        {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines)
        {
            throw new IllegalArgumentException("no synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
        {
            return false;
        }

        public Line.Info getLineInfo()
        {
            return new Line.Info(Mixer.class);
        }

        public void open()
        {
        }

        public void close()
        {
        }

        /**
         * Reports open before open() and after close() alike, unlike a Java Sound mixer, which is
         * open only between the two.
         */
        public boolean isOpen()
        {
            return true;
        }
    }

    private static final class WavLine extends PlainLine implements TargetDataLine
    {
        private AudioFormat mFormat;
        private AudioInputStream mAudio;
        private int mBufferSize;
        private volatile boolean mRunning = false;
        private long mFramesRead = 0;

        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException
        {
            try
            {
                AudioInputStream wav = AudioSystem.getAudioInputStream(new File(System.getProperty(PROPERTY)));
                mAudio = AudioSystem.getAudioInputStream(format, wav);
            }
            catch (UnsupportedAudioFileException | IOException | IllegalArgumentException e)
            {
                throw (LineUnavailableException) new LineUnavailableException(e.getMessage()).initCause(e);
            }
            mFormat = format;
            // About 100 ms, so the reader gets steady chunks.
            mBufferSize = (int) (format.getFrameRate() / 10) * format.getFrameSize();
            mFramesRead = 0;
        }

        public void open(AudioFormat format) throws LineUnavailableException
        {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public void open() throws LineUnavailableException
        {
            open(LINE_INFO.getFormats()[0]);
        }

        /** Returns the file's audio, then silence, taking as long as the audio it returns. */
        public int read(byte[] b, int off, int len)
        {
            if (!mRunning)
            {
                return 0;
            }
            // A length that is not a whole number of frames is cut down to one, where
            // TargetDataLine.read throws IllegalArgumentException.
            len -= len % mFormat.getFrameSize();
            int n = 0;
            try
            {
                for (int r = 0; n < len && (r = mAudio.read(b, off + n, len - n)) > 0; n += r)
                {
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            Arrays.fill(b, off + n, off + len, (byte) 0);
            mFramesRead += len / mFormat.getFrameSize();
            try
            {
                Thread.sleep((long) (len / mFormat.getFrameSize() * 1000 / mFormat.getFrameRate()));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            return len;
        }

        public void start()
        {
            mRunning = true;
        }

        public void stop()
        {
            mRunning = false;
        }

        public void close()
        {
            mRunning = false;
            try
            {
                if (mAudio != null)
                {
                    mAudio.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            mAudio = null;
        }

        public boolean isOpen()
        {
            return mAudio != null;
        }

        public boolean isRunning()
        {
            return mRunning;
        }

        public boolean isActive()
        {
            return mRunning;
        }

        public void drain()
        {
        }

        public void flush()
        {
        }

        public AudioFormat getFormat()
        {
            return mFormat;
        }

        public int getBufferSize()
        {
            return mBufferSize;
        }

        /**
         * Always 0, though read always has data to give; a Java Sound line reports the bytes
         * waiting in its buffer.
         */
        public int available()
        {
            return 0;
        }

        public int getFramePosition()
        {
            return (int) mFramesRead;
        }

        public long getLongFramePosition()
        {
            return mFramesRead;
        }

        public long getMicrosecondPosition()
        {
            return (long) (mFramesRead * 1000000L / mFormat.getFrameRate());
        }

        public float getLevel()
        {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo()
        {
            return LINE_INFO;
        }
    }
}
