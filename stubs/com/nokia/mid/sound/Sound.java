// Stand-in for the Nokia UI API's Sound (no registry serves that API). Sound is a device, so this
// plays nothing, but keeps the real state: a sound played n >= 1 times ends by itself after a time
// taken from its tone data's length and reports SOUND_STOPPED from another thread; one played with
// 0 runs until stop(), which reports SOUND_STOPPED.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    /** milliseconds a byte of tone data stands for */
    static final int MILLIS_PER_BYTE = 20;

    private final int length;
    private SoundListener listener;
    private int gain;
    private boolean playing;
    private int playCount;

    /**
     * data is only measured and type is ignored here; the Nokia Sound throws
     * IllegalArgumentException for an unsupported type.
     */
    public Sound(byte[] data, int type) {
        length = data.length;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loop) {
        final int play;
        synchronized (this) {
            playing = true;
            play = ++playCount;
        }
        if (loop < 1) {
            return;
        }
        final long millis = (long) length * MILLIS_PER_BYTE * loop;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                }
                end(play);
            }
        }.start();
    }

    public void stop() {
        int play;
        synchronized (this) {
            play = playCount;
        }
        end(play);
    }

    private void end(int play) {
        synchronized (this) {
            if (!playing || play != playCount) {
                return;
            }
            playing = false;
        }
        if (listener != null) {
            listener.soundStateChanged(this, SOUND_STOPPED);
        }
    }
}
