/*
 * Checks the help screens in MicroEmulator: opening them from the menu, paging with More, the
 * recorded demos that play after some sections, closing with Back, and whether a game in progress
 * survives a visit to the help. The tests send commands through commandAction and keys through the
 * canvas. They read the MIDlet's fields directly, such as section, demoRunning, state and the
 * game's demo and sequenceTimer.
 */
package unnamed;

import com.nokia.mid.appl.skyd.SkyDiverMIDlet;

import org.junit.Test;

import static org.junit.Assert.*;

public class HelpTest extends Emulator {
   /**
    * Loads the JAD properties and expects help split into pages; menu entry 3 opens it.
    */
   public void openHelp() {
      this.start("--propertiesjad", "skyd.jad");
      assertFalse(this.midlet.singlePageHelp);
      this.toMenu();
      this.select(3);
      this.shows(this.midlet.helpForm);
   }

   public void more() {
      this.midlet.commandAction(this.midlet.moreCommand, this.midlet.helpForm);
   }

   // Pages on with More until the demo after the given section starts.
   public void toDemoAfter(int section) {
      while (!this.midlet.demoRunning) {
         // Fails if the demo has not started before More moves past the given section.
         assertTrue(this.midlet.section <= section);
         this.more();
      }
      this.shows(this.midlet.canvas);
   }

   @Test
   public void pagesShowFiveLinesAndMoreGoesThroughEverySectionToTheMenu() {
      this.openHelp();
      assertEquals("Instructions", this.midlet.helpForm.getTitle());
      for (int section = 0; section < SkyDiverMIDlet.HELP_TEXTS.length; ++section) {
         // Wraps each section the way the MIDlet does, with the argument 122, so the expected
         // pages follow the same line breaks. A page holds up to 5 lines, each ending in a
         // newline. For example, 12 lines make pages of 5, 5 and 2, and More is sent once after
         // each of them.
         StringBuffer[] lines = this.midlet.wrapText(Texts.get(SkyDiverMIDlet.HELP_TEXTS[section]), 122);
         int count = this.midlet.countLines(lines);
         for (int first = 0; first < count; first += 5) {
            assertEquals(section, this.midlet.section);
            StringBuilder page = new StringBuilder();
            for (int i = first; i < first + 5 && i < count; ++i) {
               page.append(lines[i]).append('\n');
            }
            assertEquals(page.toString(), text(this.midlet.helpForm));
            this.more();
         }
         // More after the last page may start a demo. Only sections 3 to 6 have one, numbered
         // section minus 2, so demos 1 to 4.
         if (this.midlet.demoRunning) {
            assertTrue("demos follow sections 4 to 7", section >= 3 && section <= 6);
            assertEquals(section - 2, this.midlet.game.demo);
            // Waits until sequenceTimer passes 12; key 0 then ends the demo early and the next
            // section follows.
            waitFor("the demo's first second", () -> this.midlet.game.sequenceTimer > 12);
            this.press('0');
            waitFor("the next page", () -> !this.midlet.demoRunning);
         }
      }
      // After the last section, More returns to the menu (state 1) with the help's entry 3 still
      // selected.
      assertEquals(1, this.midlet.state);
      assertEquals(3, this.midlet.menu.getSelectedIndex());
   }

   @Test
   public void backClosesTheHelpFromAnyPage() {
      this.openHelp();
      // Moves past the first section so that Back is tested on a later page.
      while (this.midlet.section < 1) {
         this.more();
      }
      this.midlet.commandAction(this.midlet.backCommand, this.midlet.helpForm);
      assertEquals(1, this.midlet.state);
   }

   @Test
   public void aDemoPlaysItsRecordedKeysToItsEndAndTheHelpGoesOn() {
      this.openHelp();
      this.toDemoAfter(3);
      Game game = this.midlet.game;
      // Demo 1 follows section 3. Its recording presses key 4, so lastKeyIndex reaching 4 and a
      // nonzero heading show that the recorded key reached the game.
      waitFor("the keypad lit for 4", () -> game.lastKeyIndex == 4);
      assertTrue("4 turns", game.heading != 0);
      long begin = System.currentTimeMillis();
      waitFor("the demo's end", () -> !this.midlet.demoRunning);
      // No key breaks this demo. More than 9 seconds from the key 4 to its end shows the sequence
      // was not cut short. The help then goes on at section 4, with demo back at 0.
      assertTrue("the whole sequence played", System.currentTimeMillis() - begin > 9000);
      this.shows(this.midlet.helpForm);
      assertEquals(4, this.midlet.section);
      assertEquals(0, game.demo);
   }

   @Test
   public void aGameInProgressIsStillThereAfterTheHelp() {
      this.start("--propertiesjad", "skyd.jad");
      this.toMenu();
      this.select(0);
      Game game = this.midlet.game;
      waitFor("the intro", () -> game.state == 0);
      // Marks this game's score so that it can be recognised after the help.
      game.score = 2345;
      // The soft key maps to index 12, which leaves the game for the menu.
      this.press(SOFT_KEY);
      waitFor("the menu", () -> this.midlet.state == 1);
      int altitude = game.altitude;
      // Here the help is menu entry 4, not 3 as in openHelp, and entry 0 reads Continue.
      this.select(4);
      this.toDemoAfter(3);
      waitFor("the demo's first second", () -> game.sequenceTimer > 12);
      this.press('0');
      waitFor("the next page", () -> !this.midlet.demoRunning);
      this.midlet.commandAction(this.midlet.backCommand, this.midlet.helpForm);
      assertEquals("Continue", this.midlet.menu.getString(0));
      this.select(0);
      // State, score and altitude match their values from before the help, so the demo left the
      // paused game as it was.
      assertEquals(0, game.state);
      assertEquals(2345, game.score);
      assertEquals(altitude, game.altitude);
   }
}
