/*
 * Plays one audio resource through a single Player shared by all instances. The constructor reads
 * the whole resource into memory. load discards whatever player is current, builds a new one from
 * this buffer and prefetches it at GameCanvas.soundVolume. playLooped or playOnce then starts it.
 * Because player is static, loading any instance stops the sound of every other one.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {
   private static Player player;
   private byte[] data;
   private int trackId;
   private boolean looping;

   /**
    * Loads resource "/a" + trackId fully into memory, with the buffer sized by available().
    */
   public SoundPlayer(int trackId) throws IOException {
      this.trackId = trackId;
      InputStream stream = "".getClass().getResourceAsStream(new StringBuffer().append("/a").append(trackId).toString());
      this.data = new byte[stream.available()];
      new DataInputStream(stream).readFully(this.data);
      stream.close();
      stream = null;
   }

   public boolean load() throws IOException, MediaException {
      release();
      // Track ids below 100 are played as MIDI and the rest as WAV.
      player = Manager.createPlayer(new ByteArrayInputStream(this.data), this.trackId < 100 ? "audio/midi" : "audio/x-wav");
      player.addPlayerListener(this);
      player.realize();
      player.prefetch();
      VolumeControl control;
      if ((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
         control.setLevel(GameCanvas.soundVolume);
      }

      return true;
   }

   /**
    * Does nothing when no player exists. Otherwise it stops and frees the player and clears the
    * shared slot.
    */
   public void release() throws MediaException {
      if (player == null) return;
      player.stop();
      player.deallocate();
      player.close();
      player = null;
   }

   /**
    * Must follow load, because player is null until then. A loop count of 10000 repeats the sound
    * a fixed number of times.
    */
   public boolean playLooped() throws MediaException {
      this.looping = true;
      player.setLoopCount(10000);
      player.start();
      return true;
   }

   public boolean playOnce() throws MediaException {
      this.looping = false;
      player.setLoopCount(1);
      player.start();
      return true;
   }

   public void playerUpdate(Player source, String event, Object eventData) {
      // One-shot sounds free the player when they finish, unless another sound has taken it since.
      // Looped sounds keep it.
      if (event == "endOfMedia" && !this.looping && source == player) {
         try {
            this.release();
         } catch (Exception ex) {
         }

      }
   }
}
