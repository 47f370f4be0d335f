import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** The SoundDriver over MMAPI: one player a channel, made from a MIDI resource of the packs. */
public class SoundEngine implements SoundDriver {
    private final Player[] players;
    // what each channel was configured with, to make its player again once the emulator has closed it
    private final int[][] settings;
    private boolean enabled;

    public SoundEngine(GameCanvas host, int channels) {
        players = new Player[channels];
        // Channels run 0 to channels - 1, one player each.
        settings = new int[channels][];
    }

    // paused while the sound setting is off: nothing is started then
    public void setPaused(boolean paused) {
        enabled = !paused;
    }

    public void configure(int channel, int resource, int loopCount, int unused) {
        settings[channel] = new int[] {resource, loopCount};
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.getResourceBytes(resource)), "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            // Only a player made in full replaces the channel's old one; on failure the old one
            // stays.
            players[channel] = player;
        } catch (Exception e) {
            System.out.println("sound " + resource + ": " + e);
        }
    }

    // starts the channel's player
    public void play(int unused, int channel) {
        // Nothing plays until setPaused(false), since enabled starts false.
        if (enabled && players[channel] != null) {
            reopenIfClosed(channel);
            try {
                // Rewinds so each play starts the tune from the beginning.
                players[channel].setMediaTime(0);
                players[channel].start();
            } catch (Exception e) {
                System.out.println("sound channel " + channel + ": " + e);
            }
        }
    }

    // the emulator closes a player at the end of its tune: make it again from what the channel was configured with
    private void reopenIfClosed(int channel) {
        // players[channel] is non-null only after configure, which always sets settings[channel].
        if (players[channel].getState() == Player.CLOSED) {
            configure(channel, settings[channel][0], settings[channel][1], 0);
        }
    }

    // -1 stops every channel
    public void stop(int channel) {
        // Any negative channel stops all; stopped players stay open for the next play.
        for (int i = 0; i < players.length; i++) {
            if ((channel < 0 || channel == i) && players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                    System.out.println("sound channel " + i + ": " + e);
                }
            }
        }
    }

    public void setChannelVolume(int channel, int volume) {
        if (players[channel] != null) {
            reopenIfClosed(channel);
            // MMAPI volume levels run 0 to 100.
            VolumeControl control = (VolumeControl) players[channel].getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
