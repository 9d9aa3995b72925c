/*
 * Tests that play the game through the emulator, then check movement, scoring, lives, bonus
 * rounds, pausing and saved games. newGame starts the MIDlet, goes to the menu and picks its first
 * entry, then keeps the MIDlet's Game in the game field. toFreeFall presses '0' until the game
 * reaches state 5. freeze stops the ticks so a test can set fields and call setState, update or
 * startLevel itself. The game states waited for here are 0 intro, 1 cockpit, 2 climb, 4 jump, 5
 * free fall, 7 canopy, 8 brakes, 11 landing, 13 result, 14 score and 15 bonus round. The MIDlet
 * states are 1 menu, 9 play, 10 game over and 11 the paused prompt.
 */
package unnamed;

import java.io.File;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class PlayTest extends Emulator {
   public Game game;

   public void newGame(String... options) {
      this.start(options);
      this.toMenu();
      this.select(0);
      this.game = this.midlet.game;
   }

   public void toFreeFall() {
      while (this.game.state != 5) {
         this.press('0');
      }
   }

   // Stops the ticks, so that a test can drive the game's own steps itself.
   public void freeze() {
      this.midlet.paused = true;
      // The sleep gives a tick already running time to end before the test changes the game.
      sleep(150);
   }

   public void newFrozenGame() {
      this.newGame();
      waitFor("the intro", () -> this.game.state == 0);
      this.freeze();
   }

   /**
    * Returns the index of the k-th obstacle row whose column 0 is 0, counting from 0, or -1 if
    * there are fewer. Because of the &&, k is decremented only on matching rows: if rows 2 and 5
    * match, zone(1) returns 5.
    */
   public int zone(int k) {
      for (int i = 0; i < this.game.obstacles.length; ++i) {
         if (this.game.obstacles[i][0] == 0 && k-- == 0) {
            return i;
         }
      }
      return -1;
   }

   @Test
   public void aLevelPlaysThroughFromIntroToResult() {
      this.newGame();
      waitFor("the intro", () -> this.game.state == 0);
      // On level 1 the intro asks for 450 points with 3 lives.
      assertArrayEquals(new String[]{"Level", "Points needed", "450", "Lives", "3"}, this.game.messages);
      this.press('0');
      waitFor("the cockpit", () -> this.game.state == 1);
      this.press('0');
      waitFor("the climb", () -> this.game.state == 2);
      this.press('0');
      // altitude is fixed point with 8 fraction bits, so >> 8 gives whole units; the jump starts
      // at 2000.
      waitFor("the jump", () -> this.game.state == 4 && this.game.altitude >> 8 == 2000);
      waitFor("the free fall", () -> this.game.state == 5);

      this.hold('4', 300);
      assertTrue("4 turns", this.game.heading != 0);
      this.hold('2', 150);
      assertTrue("2 tilts", this.game.yaw > 0);
      int x = this.game.posX;
      int y = this.game.posY;
      sleep(300);
      assertTrue("a tilt drifts", x != this.game.posX || y != this.game.posY);
      // The addition binds before the shift, giving (markers[6] + 20) << 8. That puts the diver 20
      // units above the ring height held in markers[6], so falling passes it.
      this.game.altitude = this.game.markers[6] + 20 << 8;
      waitFor("a ring passed or missed", () -> "Ring!".equals(this.game.messages[0]) || "Missed".equals(this.game.messages[0]));
      // 790 units is low enough for the chute warning to appear.
      this.game.altitude = 790 << 8;
      waitFor("the warning", () -> "Open the chute!".equals(this.game.messages[0]));
      this.press('5');
      waitFor("the canopy", () -> this.game.state == 7);

      this.midlet.canvas.keyPressed('4');
      sleep(250);
      // While '4' is held under the canopy, pitch is set to -90.
      assertEquals("4 slips sideways", -90, this.game.pitch);
      this.midlet.canvas.keyReleased('4');
      int zone = this.zone(0);
      this.midlet.canvas.keyPressed('5');
      waitFor("the brakes", () -> this.game.state == 8);
      // The obstacle centre from zone 0, in whole units and shifted to fixed point, gives a
      // landing on the centre.
      this.game.posX = this.game.obstacles[zone][1] << 8;
      this.game.posY = this.game.obstacles[zone][2] << 8;
      // This altitude is not shifted: the raw value 3160 is a little over 12 whole units.
      this.game.altitude = 2560 + 600;
      waitFor("the landing", () -> this.game.state == 11);
      this.midlet.canvas.keyReleased('5');
      assertEquals("a soft landing in the centre", 400, this.game.scoreParts[0]);
      waitFor("the score", () -> this.game.state == 14);
      assertEquals("Score", this.game.messages[0]);
      assertEquals("400/400", this.game.messages[1]);
      waitFor("the result", () -> this.game.state == 13);
      assertEquals("Level passed!", this.game.messages[0]);
      assertEquals(2, this.game.level);
      this.press('0');
      waitFor("the next level", () -> this.game.state == 0);
      // Level 2 asks for 500 points, up from 450.
      assertEquals("500", this.game.messages[2]);
   }

   @Test
   public void landingScoreFollowsDistanceSpeedAndItsBounds() {
      this.newFrozenGame();
      int zone = this.zone(0);
      int[] distances = {0, 30, 60, 100, 200};
      int[] landing = {400, 310, 250, 200, 70};
      // At speed 300, distances 0, 30, 60, 100 and 200 from the centre give 400, 310, 250, 200 and
      // 70 landing points.
      for (int i = 0; i < distances.length; ++i) {
         // The shift binds last, so the distance is added in whole units before the result becomes
         // fixed point.
         this.game.posX = this.game.obstacles[zone][1] + distances[i] << 8;
         this.game.posY = this.game.obstacles[zone][2] << 8;
         this.game.speed = 300;
         this.game.scoreParts = new int[3];
         this.game.setState((byte) 11);
         assertEquals("landing " + distances[i] + " from the centre", landing[i], this.game.scoreParts[0]);
      }

      this.game.speed = 650;
      // posY keeps the centre value set in the loop, so only the speed differs from the first
      // case.
      this.game.posX = this.game.obstacles[zone][1] << 8;
      this.game.scoreParts = new int[]{0, 50, 0};
      this.game.setState((byte) 11);
      assertEquals("a fast landing", 310, this.game.scoreParts[0]);
      this.game.speed = 1200;
      // At speed 1200 the landing is a crash and the round scores 0.
      this.game.setState((byte) 11);
      assertTrue(this.game.crashed);
      assertEquals(0, this.game.roundScore);

      this.game.speed = 300;
      this.game.scoreParts = new int[]{0, 999, 0};
      this.game.playTicks = 0;
      this.game.setState((byte) 11);
      // Ring points of 999 are capped at 300, and with playTicks 0 the time points reach their cap
      // of 300.
      assertArrayEquals("capped ring and time points", new int[]{400, 300, 300}, this.game.scoreParts);
      this.game.playTicks = 100000;
      this.game.setState((byte) 11);
      assertEquals(0, this.game.scoreParts[2]);

      this.game.level = 3;
      this.game.loadObstacles();
      this.game.loadLevelParams();
      // On level 3 the target is the second zone row, zone(1), not the first.
      int spot = this.zone(1);
      this.game.posX = this.game.obstacles[spot][1] << 8;
      this.game.posY = this.game.obstacles[spot][2] << 8;
      this.game.playTicks = 100000;
      this.game.setState((byte) 11);
      // A centred landing with no time points still scores the sum of the first three level
      // parameters.
      assertEquals("a perfect landing scores all", this.game.levelParams[0] + this.game.levelParams[1] + this.game.levelParams[2], this.game.roundScore);
   }
   @Test
   public void landingInWaterIsASplash() {
      this.newGame();
      this.toFreeFall();
      this.press('5');
      // This point is over water: the game sets onTarget, and the landing then gives 0 landing
      // points.
      this.game.posX = -580 << 8;
      this.game.posY = -220 << 8;
      this.game.altitude = 80 << 8;
      waitFor("the water seen under the diver", () -> this.game.onTarget);
      waitFor("the landing", () -> this.game.state == 11);
      assertEquals(0, this.game.scoreParts[0]);
   }

   @Test
   public void aRingIsPassedWithItsPercentageOrMissed() {
      this.newGame();
      this.toFreeFall();
      this.freeze();
      int[] offsets = {0, 30, 70};
      String[] percents = {"100%", "60%", null};
      for (int i = 0; i < offsets.length; ++i) {
         int[] markers = this.game.markers;
         markers[4] = (this.game.posX >> 8) + offsets[i];
         markers[5] = this.game.posY >> 8;
         // The ring is placed 10 units below the diver, offsets[i] units to the side, so a single
         // update reaches it.
         markers[6] = (this.game.altitude >> 8) - 10;
         markers[7] = 120 << 8;
         int points = this.game.scoreParts[1];
         this.game.update();
         assertEquals(percents[i] == null ? "Missed" : "Ring!", this.game.messages[0]);
         assertEquals(percents[i], this.game.messages[1]);
         // Expected ring points are scorePerHit times the percentage, in fixed point. If
         // scorePerHit were 50: 50 << 8 is 12800, / 100 gives 128, * 60 gives 7680, and >> 8 gives
         // 30.
         int gained = percents[i] == null ? 0 : (this.game.scorePerHit << 8) / 100 * Integer.parseInt(percents[i].replace("%", "")) >> 8;
         assertEquals(points + gained, this.game.scoreParts[1]);
      }
   }

   @Test
   public void everyThirdLevelOpensWithABonusRoundThatCanGiveALifeBack() {
      this.newFrozenGame();
      this.game.level = 3;
      this.game.lives = 2;
      // On level 3, startLevel first opens a bonus round.
      this.game.startLevel();
      assertEquals("Bonus round", this.game.messages[0]);
      this.midlet.paused = false;
      this.press('0');
      waitFor("the bonus round", () -> this.game.state == 15);
      int x = this.game.posX;
      this.hold('4', 300);
      assertTrue("4 steers left", this.game.posX < x);

      this.freeze();
      // 19 bonus hits leave lives at 2, while 20 give one back, up to a cap of 3.
      this.game.bonusCount = 19;
      this.game.setState((byte) 14);
      assertEquals(2, this.game.lives);
      this.game.bonusCount = 20;
      this.game.setState((byte) 14);
      assertEquals(3, this.game.lives);
      this.game.setState((byte) 13);
      assertEquals("Extra life!", this.game.messages[0]);
      this.game.bonusCount = 20;
      this.game.setState((byte) 14);
      assertEquals("no more than three lives", 3, this.game.lives);
      // The second startLevel on level 3 opens the level itself, not another bonus round.
      this.game.startLevel();
      assertEquals("then the level itself", "Level", this.game.messages[0]);
      assertEquals(3, this.game.level);
   }

   @Test
   public void enoughPointsPassTheLevelAndTooFewCostALife() {
      this.newFrozenGame();
      int[] scores = {450, 449, 224, 0};
      String[] results = {"Level passed!", "Not enough points", "Far too few points", "Game over"};
      int[] levels = {2, 2, 2, 2};
      int[] lives = {3, 2, 1, 0};
      for (int i = 0; i < scores.length; ++i) {
         this.game.loadLevelParams();
         // The figures are for a 450-point target and are scaled by levelParams[3]; on level 1
         // that is 450, so roundScore equals scores[i].
         this.game.roundScore = scores[i] * this.game.levelParams[3] / 450;
         this.game.setState((byte) 13);
         assertEquals(results[i], this.game.messages[0]);
         assertEquals(levels[i], this.game.level);
         // Lives carry over from case to case. 449 and 224 each cost one life, so the final 0 with
         // one life left ends the game; level 2, reached by the first pass, is kept throughout.
         assertEquals(lives[i], this.game.lives);
      }
   }

   @Test
   public void gameOverShowsANewHighScoreOrTheLastScoreAndSavesIt() {
      this.newFrozenGame();
      this.game.lives = 1;
      this.game.score = 5000;
      // Losing the last life with 5000 points beats the high score, so the game-over screen reads
      // Top score and lastScore stays 0.
      this.game.setState((byte) 13);
      this.midlet.paused = false;
      this.press('0');
      waitFor("game over", () -> this.midlet.state == 10);
      this.shows(this.midlet.canvas);
      assertEquals("Top score", this.midlet.messages[0]);
      assertEquals(5000, this.midlet.highScore);
      assertEquals(0, this.midlet.lastScore);
      this.press('0');
      waitFor("the menu", () -> this.midlet.state == 1);
      assertEquals("New game", this.midlet.menu.getString(0));
      this.midlet.highScore = 0;
      this.midlet.loadSettings();
      // Clearing highScore and loading again shows the new high score was saved.
      assertEquals("saved", 5000, this.midlet.highScore);

      this.select(0);
      waitFor("the intro", () -> this.game.state == 0);
      this.freeze();
      this.game.lives = 0;
      this.game.score = 700;
      this.game.startLevel();
      // Starting a level with no lives goes straight to game over. When the score is not a new
      // high score, messages[0] is left null and the score becomes lastScore.
      assertEquals(10, this.midlet.state);
      assertNull(this.midlet.messages[0]);
      assertEquals(700, this.midlet.lastScore);
   }

   @Test
   public void theSoftKeyOrAHiddenCanvasPausesAndContinueResumesOnAKey() {
      this.newGame();
      this.toFreeFall();
      this.press(SOFT_KEY);
      waitFor("the menu", () -> this.midlet.state == 1);
      assertEquals("Continue", this.midlet.menu.getString(0));
      this.select(0);
      assertEquals(11, this.midlet.state);
      assertEquals("Press any key", this.midlet.messages[0]);
      int altitude = this.game.altitude;
      sleep(300);
      // Altitude does not change while the Press any key prompt is shown.
      assertEquals("frozen", altitude, this.game.altitude);
      this.press('0');
      waitFor("play", () -> this.midlet.state == 9 && this.game.altitude < altitude);

      // Putting any other screen on the display hides the canvas, which also pauses into the menu.
      this.midlet.display.setCurrent(new Form("another screen"));
      waitFor("the menu", () -> this.midlet.state == 1);
      assertEquals("Continue", this.midlet.menu.getString(0));
   }

   @Test
   public void aGameLeftMidLevelContinuesAfterARestart() {
      // Clears the emulator's file record store under the user's home folder, so no game saved by
      // an earlier run is found.
      deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
      this.newGame("--rms", "file");
      this.toFreeFall();
      this.freeze();
      this.game.score = 1234;
      this.game.lives = 2;
      this.game.posX = 4567;
      Game before = this.game;
      this.midlet.paused = false;
      this.press(SOFT_KEY);
      waitFor("the menu", () -> this.midlet.state == 1);
      // Back on the menu during a game exits the MIDlet, and the game in progress is saved.
      this.midlet.commandAction(this.midlet.backCommand, this.midlet.menu);
      assertNull("exited", MIDletBridge.getCurrentMIDlet());

      this.start("--rms", "file");
      this.toMenu();
      assertEquals("Continue", this.midlet.menu.getString(0));
      this.select(0);
      this.game = this.midlet.game;
      // Continue restores free fall with the score, lives, position, markers, level parameters,
      // target and obstacle shapes as they were.
      assertEquals(5, this.game.state);
      assertEquals(1234, this.game.score);
      assertEquals(2, this.game.lives);
      assertEquals(before.level, this.game.level);
      assertEquals(before.altitude, this.game.altitude);
      assertEquals(4567, this.game.posX);
      assertArrayEquals(before.markers, this.game.markers);
      assertArrayEquals(before.levelParams, this.game.levelParams);
      assertEquals(before.targetX, this.game.targetX);
      assertEquals(before.obstacleShapes[0][0][1], this.game.obstacleShapes[0][0][1]);
      this.press('0');
      waitFor("play", () -> this.midlet.state == 9 && this.game.altitude < before.altitude);
   }

   public static void deleteAll(File file) {
      // listFiles gives null for a plain file or a missing path, and the loop guard handles both
      // before the path itself is deleted.
      File[] files = file.listFiles();
      for (int i = 0; files != null && i < files.length; ++i) {
         deleteAll(files[i]);
      }
      file.delete();
   }

   @Test
   public void tickingGoesOnAfterTheHostPausesAndResumes() throws Exception {
      this.newGame();
      MIDletBridge.getMIDletAccess(this.midlet).pauseApp();
      MIDletBridge.getMIDletAccess(this.midlet).startApp();
      // After the host pauses and resumes, the MIDlet is at state 0, and the menu still offers
      // Continue.
      assertEquals(0, this.midlet.state);
      this.toMenu();
      assertEquals("Continue", this.midlet.menu.getString(0));
   }

   @Test
   public void nineThreeTimesGivesFullPoints() {
      this.newGame();
      this.toFreeFall();
      // Three presses of '9' in free fall end the round with 1000 points; in a bonus round they
      // give 20 hits.
      this.press('9');
      this.press('9');
      this.press('9');
      waitFor("the score", () -> this.game.state == 14);
      assertEquals(1000, this.game.roundScore);

      this.freeze();
      this.game.level = 3;
      this.game.startLevel();
      this.midlet.paused = false;
      this.press('0');
      waitFor("the bonus round", () -> this.game.state == 15);
      this.press('9');
      this.press('9');
      this.press('9');
      waitFor("the bonus score", () -> this.game.state == 14);
      assertEquals(20, this.game.bonusCount);
   }
}
