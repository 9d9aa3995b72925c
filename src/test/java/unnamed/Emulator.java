/*
 * Base for the JUnit tests. start launches the MIDlet without a window in MicroEmulator and keeps
 * it in midlet, which every other helper reads, so start comes first. The helpers press keys by
 * calling the canvas's keyPressed and keyReleased on the test thread, pick menu entries, and poll
 * until a screen, alert or state appears. stop destroys the MIDlet after each test.
 */
package unnamed;

import com.nokia.mid.appl.skyd.SkyDiverMIDlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Starts the MIDlet in MicroEmulator without a window, as the host starts it, and drives it.
public abstract class Emulator {
   /**
    * Key code given to the canvas as a soft key; keyIndex maps it to 12, the index for any other
    * key.
    */
   public static final int SOFT_KEY = -6;
   public SkyDiverMIDlet midlet;

   /**
    * The options are MicroEmulator arguments placed before the MIDlet's class name. Record stores
    * are kept in memory unless the caller passes its own --rms.
    */
   public SkyDiverMIDlet start(String... options) {
      ArrayList<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system"));
      args.addAll(Arrays.asList(options));
      if (!args.contains("--rms")) {
         args.addAll(Arrays.asList("--rms", "memory"));
      }
      args.add(SkyDiverMIDlet.class.getName());
      Headless.main(args.toArray(new String[0]));
      // Headless.main does not return the MIDlet, so it is read back from MIDletBridge.
      this.midlet = (SkyDiverMIDlet) MIDletBridge.getCurrentMIDlet();
      return this.midlet;
   }

   @After
   public void stop() {
      // Skipped when no MIDlet is current, such as when a test never called start.
      if (MIDletBridge.getCurrentMIDlet() != null) {
         this.midlet.destroyApp(true);
      }
   }

   /**
    * Polls every 20 ms and fails the test once 20 seconds pass without the condition holding.
    */
   public static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         sleep(20);
      }
   }

   public static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   // A key held for ms, across at least one tick.
   public void hold(int keyCode, long ms) {
      this.midlet.canvas.keyPressed(keyCode);
      sleep(ms);
      this.midlet.canvas.keyReleased(keyCode);
   }

   public void press(int keyCode) {
      // 150 ms keeps the key down across at least one tick.
      this.hold(keyCode, 150);
   }

   /**
    * The splash is state 0 and the menu is state 1. The char '5' is code 53, the same as
    * Canvas.KEY_NUM5.
    */
   public void toMenu() {
      waitFor("the splash", () -> this.midlet.state == 0);
      this.press('5');
      waitFor("the menu", () -> this.midlet.state == 1);
   }

   /**
    * Marks the entry and sends SELECT_COMMAND straight to commandAction, as choosing it on the
    * list would.
    */
   public void select(int index) {
      List list = this.midlet.menu;
      list.setSelectedIndex(index, true);
      this.midlet.commandAction(List.SELECT_COMMAND, list);
   }

   public void shows(Object displayable) {
      waitFor("the screen " + displayable, () -> this.midlet.display.getCurrent() == displayable);
   }

   public void alerts(String text) {
      waitFor("the alert " + text, () -> this.midlet.display.getCurrent() instanceof Alert && text.equals(((Alert) this.midlet.display.getCurrent()).getString()));
   }

   public static String[] entries(List list) {
      String[] entries = new String[list.size()];
      for (int i = 0; i < entries.length; ++i) {
         entries[i] = list.getString(i);
      }
      return entries;
   }

   /**
    * Joins the text of each item; an item that is not a StringItem makes the cast throw.
    */
   public static String text(Form form) {
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < form.size(); ++i) {
         text.append(((StringItem) form.get(i)).getText());
      }
      return text.toString();
   }
}
