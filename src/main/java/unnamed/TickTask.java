/*
 * Timer task that calls the MIDlet's update on each run, so its Timer paces the game.
 */
package unnamed;

import com.nokia.mid.appl.skyd.SkyDiverMIDlet;

import java.util.TimerTask;

public class TickTask extends TimerTask {
   public SkyDiverMIDlet midlet;

   public TickTask(SkyDiverMIDlet midlet) {
      this.midlet = midlet;
   }

   public final void run() {
      this.midlet.update();
   }
}
