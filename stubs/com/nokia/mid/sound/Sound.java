// Stand-in for the Nokia UI API's Sound: the phone's tone player. It plays nothing and only keeps
// the state the game reads, 0 while playing and 1 when stopped.
package com.nokia.mid.sound;

public class Sound {
   private int state = 1;

   public Sound(byte[] data, int type) {
   }

   public void init(byte[] data, int type) {
      this.state = 1;
   }

   public void play(int loop) {
      this.state = 0;
   }

   public void stop() {
      this.state = 1;
   }

   public int getState() {
      return this.state;
   }
}
