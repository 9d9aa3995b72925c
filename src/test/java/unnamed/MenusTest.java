/*
 * Tests that start the game MIDlet under the emulator base class, reach the main menu, and then
 * pick entries or press keys. They check the MIDlet's state numbers, menu entries, messages and
 * key map. Each test calls start first. The settings tests use saveSettings and loadSettings as a
 * pair, storing high score, last score and the five-byte key map in a record store and reading
 * them back.
 */
package unnamed;

import com.nokia.mid.appl.skyd.SkyDiverMIDlet;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class MenusTest extends Emulator {
   @Test
   public void splashEndsOnAnyKeyOrAfterAboutSixSeconds() {
      this.start();
      this.shows(this.midlet.canvas);
      this.toMenu();
      assertEquals("SkyDiver", this.midlet.menu.getTitle());

      // Destroying and starting again, then pressing nothing, times the splash on its own; the
      // 5000 to 9000 ms window leaves room for emulator scheduling.
      this.midlet.destroyApp(true);
      long begin = System.currentTimeMillis();
      this.start();
      // State 1 is the main menu, the same number the other tests wait for.
      waitFor("the menu", () -> this.midlet.state == 1);
      long took = System.currentTimeMillis() - begin;
      assertTrue("splash lasted " + took + " ms", took > 5000 && took < 9000);
   }

   @Test
   public void menuOffersItsEntriesAndBackExits() {
      this.start();
      this.toMenu();
      assertArrayEquals(new String[]{"New game", "Settings", "Top score", "Instructions"}, entries(this.midlet.menu));
      // Back on the main menu ends the MIDlet, so the bridge no longer reports a current one.
      this.midlet.commandAction(this.midlet.backCommand, this.midlet.menu);
      assertNull("destroyed", MIDletBridge.getCurrentMIDlet());
   }

   @Test
   public void topScoreShowsTheHighScoreAndAnyKeyReturnsToItsEntry() {
      this.start();
      this.toMenu();
      // Set before entry 2 is chosen, so the score screen (state 7) has a known value to show.
      this.midlet.highScore = 1230;
      this.select(2);
      assertEquals(7, this.midlet.state);
      this.shows(this.midlet.canvas);
      assertEquals("High score", this.midlet.messages[0]);
      this.press('0');
      waitFor("the menu", () -> this.midlet.state == 1);
      // Leaving the score screen puts the cursor back on the entry it came from, index 2.
      assertEquals(2, this.midlet.menu.getSelectedIndex());
      assertEquals(0, this.midlet.mode);
   }

   @Test
   public void defaultKeysComeBackAreSavedAndConfirmed() throws Exception {
      this.start();
      this.toMenu();
      // A key map unlike the defaults, so the reset in the next steps is visible.
      this.midlet.keyMap = new byte[]{1, 3, 7, 9, 0};
      this.select(1);
      assertEquals("Keys", entries(this.midlet.menu)[0]);
      this.select(0);
      assertArrayEquals(new String[]{"Default keys", "Change keys"}, entries(this.midlet.menu));
      this.select(0);
      // The defaults are 2, 8, 4, 6, 5; the play tests show 2 tilts forward, 4 turns and 5 acts on
      // the chute.
      assertArrayEquals(new byte[]{2, 8, 4, 6, 5}, this.midlet.keyMap);
      this.alerts("The default keys are set again.");

      // Emptying the map and loading again shows the defaults were written to the store, not only
      // set in memory.
      this.midlet.keyMap = new byte[5];
      this.midlet.loadSettings();
      assertArrayEquals(new byte[]{2, 8, 4, 6, 5}, this.midlet.keyMap);
   }

   @Test
   public void changeKeysTakesFiveNewKeysAndPlayReadsThem() {
      this.start();
      this.toMenu();
      this.select(1);
      this.select(0);
      this.select(1);
      // State 4 is the key prompt, drawn from images[0].
      assertEquals(4, this.midlet.state);
      assertNotNull("the prompt", this.midlet.images[0]);

      this.press('1');
      // actionIndex counts the keys taken so far: one after '1'.
      assertEquals(1, this.midlet.actionIndex);
      this.alerts("Key 1 now does Forward.");
      this.press('1');
      this.press(SOFT_KEY);
      assertEquals("a repeated or other key is refused", 1, this.midlet.actionIndex);
      // After '3' the next key is the third action, named Left in the alert.
      this.press('3');
      this.press('*');
      this.alerts("Key * now does Left.");
      this.press('#');
      this.press('7');
      // After the fifth key the MIDlet goes back to the keys list (state 3), with Change keys
      // (index 1) selected.
      waitFor("the keys list", () -> this.midlet.state == 3);
      assertEquals(1, this.midlet.menu.getSelectedIndex());
      // The keys '*' and '#' are stored as 10 and 11, so the map reads 1, 3, 10, 11, 7.
      assertArrayEquals(new byte[]{1, 3, 10, 11, 7}, this.midlet.keyMap);

      // Back to the menu, then New game, then '0' until the game reaches free fall (state 5),
      // where the map is used.
      this.midlet.setState((byte) 1);
      this.select(0);
      Game game = this.midlet.game;
      while (game.state != 5) {
         this.press('0');
      }
      // '2' was Forward under the defaults; with the new map it must leave yaw at 0.
      this.hold('2', 300);
      assertEquals("the old forward key does nothing", 0, game.yaw);
      this.hold('1', 300);
      assertTrue("the new forward key tilts", game.yaw > 0);
   }

   @Test
   public void singlePageHelpHoldsEverySectionAndBackReturns() {
      this.start();
      this.toMenu();
      this.select(3);
      Form form = this.midlet.helpForm;
      this.shows(form);
      assertEquals("Instructions", form.getTitle());
      String text = text(form);
      // Every section named in HELP_TEXTS must appear in the form's text, looked up through
      // Texts.get.
      for (int i = 0; i < SkyDiverMIDlet.HELP_TEXTS.length; ++i) {
         assertTrue(text.contains(Texts.get(SkyDiverMIDlet.HELP_TEXTS[i])));
      }
      this.midlet.commandAction(this.midlet.backCommand, form);
      assertEquals(1, this.midlet.state);
      // Back from help returns to the menu with Instructions (index 3) still selected.
      assertEquals(3, this.midlet.menu.getSelectedIndex());
   }

   @Test
   public void settingsRecordIsReadBackAndAnUnmarkedOneIgnored() throws Exception {
      this.start();
      this.midlet.highScore = 4321;
      this.midlet.lastScore = 99;
      this.midlet.keyMap = new byte[]{1, 3, 10, 11, 7};
      // Saves non-zero values in all three settings, then clears them so that loadSettings alone
      // must restore them.
      this.midlet.saveSettings();
      this.midlet.highScore = 0;
      this.midlet.lastScore = 0;
      this.midlet.keyMap = new byte[5];
      this.midlet.loadSettings();
      assertEquals(4321, this.midlet.highScore);
      assertEquals(99, this.midlet.lastScore);
      assertArrayEquals(new byte[]{1, 3, 10, 11, 7}, this.midlet.keyMap);

      RecordStore store = RecordStore.openRecordStore("SkyDiver", false);
      // A five-byte record written over record 1 must not be taken as settings, so highScore keeps
      // 4321.
      store.setRecord(1, new byte[]{24, 0, 0, 0, 1}, 0, 5);
      store.closeRecordStore();
      this.midlet.loadSettings();
      assertEquals(4321, this.midlet.highScore);

      // A save that fails, and a load that finds no record, close the store all the same, so the
      // next save can delete and recreate it.
      this.midlet.mode = 1;
      // With mode 1 and markers set to null, saveSettings fails partway through.
      this.midlet.game.markers = null;
      this.midlet.saveSettings();
      RecordStore.deleteRecordStore("SkyDiver");
      // An empty store that exists covers the load that finds no record.
      RecordStore.openRecordStore("SkyDiver", true).closeRecordStore();
      this.midlet.loadSettings();
      // Deleting the store and resetting mode leave no settings behind for the next test.
      RecordStore.deleteRecordStore("SkyDiver");
      this.midlet.mode = 0;
   }
}
