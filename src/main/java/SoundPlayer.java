/**
 * Plays game sounds through a SoundEngine driver set up with nine channels, 0 to 8, each bound to
 * one resource id and a loop count of 1 or -1.
 */
public class SoundPlayer implements LevelData {
    private static SoundDriver driver;
    public GameCanvas host;
    public static byte playCount = 0;
    public static byte lastSound = 0;
    public static boolean muted = false;
    public static boolean looping = false;
    public byte volume = 50;

    public SoundPlayer(GameCanvas host) {
        this.host = host;
        driver = new SoundEngine(host, 17);
        driver.configure(0, 7171, 1, 0);
        driver.configure(3, 24579, -1, 0);
        driver.configure(1, 24576, -1, 0);
        driver.configure(6, 24582, -1, 0);
        driver.configure(2, 24578, -1, 0);
        driver.configure(4, 24580, -1, 0);
        driver.configure(5, 24581, -1, 0);
        driver.configure(7, 24577, 1, 0);
        driver.configure(8, 24583, 1, 0);
    }

    public void playSound(int soundId) {
        // reset first calls stop(-1) when sound is on, then the driver is paused whenever
        // GameCanvas.soundOn is false; soundId doubles as the channel number.
        reset();
        driver.setPaused(!GameCanvas.soundOn);
        driver.setChannelVolume(soundId, this.volume);
        driver.play(0, soundId);
    }

    public void reset() {
        this.playCount = 0;
        if (GameCanvas.soundOn) {
            driver.stop(-1);
        }
    }
}
