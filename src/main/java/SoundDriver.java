public interface SoundDriver {
    void setPaused(boolean v);

    void configure(int a, int b, int c, int d);

    void setPriority(int ch, int val);

    void stop(int ch);

    void setChannelVolume(int ch, int val);
}
