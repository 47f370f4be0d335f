/**
 * Channel-based sound output: configure each channel once, then play, stop, pause or set volume.
 */
public interface SoundDriver {
    void setPaused(boolean paused);

    void configure(int channel, int resource, int loopCount, int unused);

    void play(int unused, int channel);

    void stop(int channel);

    void setChannelVolume(int channel, int volume);
}
