package unnamed;

import com.nokia.mid.appl.skyd.SkyDiverMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas {
   public SkyDiverMIDlet midlet;
   public int screenWidth;
   public int screenHeight;
   // The last three key indices, the latest first.
   public int[] keyHistory = new int[]{-1, -1, -1};

   public MainCanvas(SkyDiverMIDlet midlet) {
      this.midlet = midlet;
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
   }

   public final void refresh() {
      this.repaint();
      this.serviceRepaints();
   }

   public final void paint(Graphics graphics) {
      this.midlet.paint(graphics);
   }

   // 0-9 for the digit keys, 10 for *, 11 for #, 12 for any other key.
   public final int keyIndex(int keyCode) {
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return keyCode - KEY_NUM0;
      }

      return keyCode == KEY_STAR ? 10 : keyCode == KEY_POUND ? 11 : 12;
   }

   public final void keyPressed(int keyCode) {
      int index = this.keyIndex(keyCode);
      this.keyHistory[2] = this.keyHistory[1];
      this.keyHistory[1] = this.keyHistory[0];
      this.keyHistory[0] = index;
      this.midlet.keyPressed[index] = true;
   }

   public final void keyReleased(int keyCode) {
      this.midlet.keyPressed[this.keyIndex(keyCode)] = false;
   }

   public final void hideNotify() {
      // MicroEmulator hides and shows the canvas again when it is set current once more; only
      // another screen taking its place counts.
      if (this.midlet.display.getCurrent() != this) {
         this.midlet.onHide();
      }
   }
}
