/*
 * Runs a keypad game application as a state machine over its screens: a splash, menu lists, key
 * binding, a score screen, paged help with demos, play, and a resume prompt. A Timer runs TickTask
 * every 100 ms. update advances the current state and repaints the canvas, and paint draws
 * whatever the canvas shows for that state. setState is where screens switch: it frees the
 * per-screen images, texts and sprites, loads what the new screen needs and puts the matching
 * List, Form or canvas on the Display. Settings and any game in progress are kept as one record,
 * written by saveSettings and read back by loadSettings with matching big-endian helpers. Graphics
 * are palette-coded 16-bit pixel arrays drawn through DirectGraphics.
 */
package com.nokia.mid.appl.skyd;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Game;
import unnamed.MainCanvas;
import unnamed.Texts;
import unnamed.TickTask;

public class SkyDiverMIDlet extends MIDlet implements CommandListener {
   /**
    * Sixteen localized texts, filled once by loadLabels from the constructor.
    */
   public String[] labels;
   /**
    * True unless the application property Instruction-Layout is "many" in any letter case; it
    * picks one scrolling help Form over paged help with demos.
    */
   public boolean singlePageHelp;
   public MainCanvas canvas;
   public Game game;
   public TickTask tickTask;
   public Timer timer;
   public Display display;
   /**
    * Starts true so update does nothing before the first startApp; pauseApp sets it again so
    * settings are saved only once per pause.
    */
   public boolean paused = true;
   /**
    * Shared by randomInt and created in the static initializer, so it exists before any instance.
    */
   public static Random random;
   /**
    * One flag per key number 0 to 12. consumeKeys and nextKey read and clear them; each key counts
    * once.
    */
   public boolean[] keyPressed;
   /**
    * -1 only before the first startApp, which uses that value to run one-time loading. setState
    * assigns it last, so while a switch runs it still holds the previous screen.
    */
   public int state = -1;
   /**
    * Frame counter that setState resets to 0. The splash and score screens add 2 per update, and
    * paint turns it into scroll offsets and animation frames.
    */
   public int tick;
   /**
    * Text ids of the nine help sections, in display order; paged help walks them through section.
    */
   public static final int[] HELP_TEXTS = new int[]{26, 27, 28, 29, 30, 31, 32, 34, 35};
   /**
    * Indexed by actionIndex: the prompt text id for each of the five bindable actions.
    */
   public static final int[] KEY_PROMPTS = new int[]{18, 19, 20, 21, 22};
   /**
    * Indexed like KEY_PROMPTS: the action name text id used in the confirmation alert after a key
    * is bound.
    */
   public static final int[] ACTION_NAMES = new int[]{54, 55, 56, 57, 58};
   /**
    * Next action (0 to 4) waiting for a key in state 4; 5 means all have been bound.
    */
   public byte actionIndex;
   public byte pressedKey;
   /**
    * Key number bound to each of the five actions, saved with the settings. The defaults are 2, 8,
    * 4, 6 and 5 for actions 0 to 4.
    */
   public byte[] keyMap;
   /**
    * Per-screen resources that setState releases before each switch. images and messages survive
    * only for the states named there.
    */
   public Image[] images = new Image[3];
   public String[] messages = new String[3];
   public short[][] sprites = new short[5][];
   /**
    * Width and height of each sprite slot, written by loadSprite when the slot is loaded.
    */
   public int[][] spriteSizes = new int[5][2];
   public ByteArrayInputStream input;
   public ByteArrayOutputStream output;
   public int highScore;
   public int lastScore;
   /**
    * Drives saving and the menu: 1 means a game is in progress, so its state is saved and a
    * continue entry is listed. The score screen and help demos set 2, and a finished game sets 0.
    */
   public int mode;
   /**
    * Mode to restore when the score screen or help ends.
    */
   public int previousMode;
   public List menu;
   public Command backCommand;
   public Command moreCommand;
   public Font[] fonts;
   /**
    * Current help section index, with -1 meaning help has not started yet; lines holds its wrapped
    * text and lineIndex the first line of the next page.
    */
   public byte section;
   public StringBuffer[] lines;
   public int lineIndex;
   public boolean demoRunning = false;
   public Form helpForm;
   public Sound[] sounds = new Sound[9];
   /**
    * Powers of ten used by drawNumber as the divisor of the leading digit, so it shows at most
    * five digits.
    */
   public int[] powers = new int[]{1, 10, 100, 1000, 10000};

   public SkyDiverMIDlet() {
      // The help layout is read from the application descriptor; a missing property gives
      // single-page help.
      String layout = this.getAppProperty("Instruction-Layout");
      if (layout != null && layout.toLowerCase().equals("many")) {
         this.singlePageHelp = false;
      } else {
         this.singlePageHelp = true;
      }

      this.loadLabels();
      this.display = Display.getDisplay(this);
      this.canvas = new MainCanvas(this);
      this.timer = new Timer();
      this.tickTask = new TickTask(this);
      // Thirteen flags cover key numbers 0 to 12, matching the loops in consumeKeys and nextKey.
      this.keyPressed = new boolean[13];
      this.keyMap = new byte[5];
      // Default bindings; the key reset in commandAction writes the same values.
      this.keyMap[1] = 8;
      this.keyMap[0] = 2;
      this.keyMap[2] = 4;
      this.keyMap[3] = 6;
      this.keyMap[4] = 5;
      this.fonts = new Font[3];
      this.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      this.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      // Back and More are shared by every List and Form, so commandAction can recognise them by
      // identity.
      this.backCommand = new Command(Texts.get(10), Command.BACK, 1);
      this.moreCommand = new Command(Texts.get(9), Command.OK, 1);
      this.collectGarbage();
   }

   public final void collectGarbage() {
      System.gc();
   }

   public final void loadLabels() {
      this.labels = new String[16];
      this.labels[0] = Texts.get(43);
      this.labels[1] = Texts.get(36);
      this.labels[2] = Texts.get(37);
      this.labels[3] = Texts.get(38);
      this.labels[4] = Texts.get(50);
      this.labels[5] = Texts.get(47);
      this.labels[6] = Texts.get(45);
      this.labels[7] = Texts.get(40);
      this.labels[8] = Texts.get(42);
      this.labels[9] = Texts.get(41);
      this.labels[10] = Texts.get(51);
      this.labels[11] = Texts.get(44);
      this.labels[12] = Texts.get(39);
      this.labels[13] = Texts.get(46);
      this.labels[14] = Texts.get(48);
      this.labels[15] = Texts.get(49);
   }

   // Clears all key flags and reports whether any key was pressed.
   public final boolean consumeKeys() {
      boolean pressed = false;

      for(int i = 0; i < 13; ++i) {
         pressed |= this.keyPressed[i];
         this.keyPressed[i] = false;
      }

      return pressed;
   }

   /**
    * Hands out pressed keys one at a time, lowest number first, and clears only that flag. With
    * keys 3 and 7 pending, it returns 3, then 7 on the next call, then -1.
    */
   public final int nextKey() {
      for(int i = 0; i < 13; ++i) {
         if (this.keyPressed[i]) {
            this.keyPressed[i] = false;
            return i;
         }
      }

      return -1;
   }

   public final void startApp() {
      // Only the first start loads the sounds, builds the Game, reads the settings and starts the
      // timer; a later resume skips this.
      if (this.state == -1) {
         try {
            DeviceControl.setLights(0, 100);
            // Resource "/s" holds nine sounds back to back. Any failure stops the loading
            // silently.
            InputStream stream = this.getClass().getResourceAsStream("/s");

            for(int i = 0; i < this.sounds.length; ++i) {
               // each sound is prefixed by its length as a little-endian short
               byte[] data = new byte[(short)((short)stream.read() | ((short)stream.read() & 0xff) << 8)];
               stream.read(data);
               this.sounds[i] = new Sound(data, 1);
               this.sounds[i].init(data, 1);
            }

            stream.close();
         } catch (Exception e) {
         }

         // The Game must exist before loadSettings, because a saved mode of 1 calls
         // game.readState.
         this.game = new Game(this);
         this.initGame();
         this.loadSettings();
         // TickTask runs every 100 ms from now until destroyApp cancels the timer.
         this.timer.schedule(this.tickTask, 0L, 100L);
      }

      // Every start or resume goes back to the splash screen, which then leads to the menu.
      this.setState((byte)0);
      this.display.setCurrent(this.canvas);
      this.paused = false;
   }

   public final void loadSettings() {
      RecordStore store = null;

      try {
         // Passing false makes opening fail when no store exists yet, so a first run lands in the
         // catch and keeps the defaults.
         store = RecordStore.openRecordStore("SkyDiver", false);
         this.input = new ByteArrayInputStream(store.getRecord(1));
         store.closeRecordStore();
         // 25 is the format marker saveSettings writes first; a record without it is ignored and
         // the defaults stay.
         if (this.readByte() == 25) {
            this.highScore = this.readInt();
            this.lastScore = this.readInt();

            for(int i = 0; i < 5; ++i) {
               this.keyMap[i] = (byte)this.readByte();
            }

            // The game's own state follows only when a game was in progress, matching the order
            // saveSettings uses.
            this.mode = this.readInt();
            if (this.mode == 1) {
               this.game.readState();
            }
         }

         this.input.close();
      } catch (Exception e) {
         // A failure closes the store too, else the next save cannot delete it and its record
         // goes in after record 1.
         try {
            store.closeRecordStore();
         } catch (Exception e1) {
         }
      }

   }

   /**
    * ByteArrayInputStream returns -1 at the end of its data, and the mask turns that into 255.
    * Reading past the end gives 255 per byte, so readInt gives -1.
    */
   public final int readByte() {
      int value = 0;

      try {
         value = this.input.read() & 0xff;
      } catch (Exception e) {
      }

      return value;
   }

   public final int readInt() {
      // Big-endian: bytes 0x00 0x00 0x01 0x2C give 256 + 44 = 300.
      return (this.readByte() << 24) + (this.readByte() << 16) + (this.readByte() << 8) + this.readByte();
   }

   public final short readShort() {
      // Big-endian, then narrowed: bytes 0xFF 0xFE give 65534, and the cast turns that into -2.
      return (short)((this.readByte() << 8) + this.readByte());
   }

   public final int[] readIntArray() {
      // Reads a length followed by that many ints, the layout writeIntArray produces.
      int length = this.readInt();
      int[] values = new int[length];

      for(int i = 0; i < length; ++i) {
         values[i] = this.readInt();
      }

      return values;
   }

   public final short[][][] readShortArrays() {
      // Reads an outer count, then for each entry an inner count, then for each inner array its
      // length and its shorts. This is the layout writeShortArrays writes.
      int length = this.readInt();
      short[][][] values = new short[length][][];

      for(int i = 0; i < length; ++i) {
         int length1 = this.readInt();
         values[i] = new short[length1][];

         for(int j = 0; j < length1; ++j) {
            int length2 = this.readInt();
            values[i][j] = new short[length2];

            for(int k = 0; k < length2; ++k) {
               values[i][j][k] = this.readShort();
            }
         }
      }

      return values;
   }

   public final void initGame() {
      this.game.allocateArrays();
   }

   public final void pauseApp() {
      // Only the first pauseApp after a start saves; startApp clears the flag again.
      if (!this.paused) {
         this.paused = true;
         this.saveSettings();
      }

   }

   public final void onHide() {
      // Pending keys are dropped. Hiding during play (state 9) or at the resume prompt (state 11)
      // goes to state 12, which saves and shows the menu with the continue entry.
      this.consumeKeys();
      if (this.state == 9 || this.state == 11) {
         this.setState((byte)12);
      }
   }

   public final void saveSettings() {
      try {
         // The store is recreated each time, so the new record is always record 1, which
         // loadSettings reads.
         RecordStore.deleteRecordStore("SkyDiver");
      } catch (Exception e) {
      }

      this.collectGarbage();

      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("SkyDiver", true);
         this.output = new ByteArrayOutputStream();
         // Field order must match loadSettings: marker 25, high score, last score, five key bytes,
         // mode, then game state only when mode is 1.
         this.writeByte(25);
         this.writeInt(this.highScore);
         this.writeInt(this.lastScore);

         for(int i = 0; i < 5; ++i) {
            this.writeByte(this.keyMap[i]);
         }

         this.writeInt(this.mode);
         if (this.mode == 1) {
            this.game.writeState();
         }

         this.output.close();
         byte[] data = this.output.toByteArray();
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
         // A failure closes the store too, else the next save cannot delete it and its record
         // goes in after record 1.
         try {
            store.closeRecordStore();
         } catch (Exception e1) {
         }
      }

   }

   public final void writeByte(int value) {
      try {
         // ByteArrayOutputStream keeps only the low 8 bits, so callers can pass shifted ints
         // without masking.
         this.output.write(value);
      } catch (Exception e) {
      }

   }

   public final void writeInt(int value) {
      // Big-endian, the counterpart of readInt: 300 is written as 0x00 0x00 0x01 0x2C.
      this.writeByte(value >> 24);
      this.writeByte(value >> 16);
      this.writeByte(value >> 8);
      this.writeByte(value);
   }

   public final void writeShort(short value) {
      this.writeByte(value >> 8);
      this.writeByte(value);
   }

   public final void writeIntArray(int[] values) {
      this.writeInt(values.length);

      for(int i = 0; i < values.length; ++i) {
         this.writeInt(values[i]);
      }

   }

   public final void writeShortArrays(short[][][] values) {
      // Writes the nested counts and shorts in the same order readShortArrays reads them back.
      this.writeInt(values.length);

      for(int i = 0; i < values.length; ++i) {
         this.writeInt(values[i].length);

         for(int j = 0; j < values[i].length; ++j) {
            this.writeInt(values[i][j].length);

            for(int k = 0; k < values[i][j].length; ++k) {
               this.writeShort(values[i][j][k]);
            }
         }
      }

   }

   public final void destroyApp(boolean unconditional) {
      // A game in progress is saved through pauseApp before the timer stops, so the game can be
      // continued on the next launch.
      if (this.mode == 1) {
         this.pauseApp();
      }

      this.timer.cancel();
      this.notifyDestroyed();
   }

   public final void playSound(int index) {
      // Stops whatever is playing first, so only one sound plays at a time. Indexes past the nine
      // loaded sounds are ignored.
      this.stopSounds();
      if (index >= this.sounds.length) {
         return;
      }

      this.sounds[index].play(1);
   }

   public final void stopSounds() {
      for(int i = 0; i < this.sounds.length; ++i) {
         if (this.sounds[i].getState() == 0) {
            this.sounds[i].stop();
         }
      }

   }

   public final void setState(byte newState) {
      // Each new screen starts its animation and timeouts from tick 0.
      this.tick = 0;
      if (newState != 6) {
         // State 6 keeps the images; every other state releases them.
         for(int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
         }
      }

      // States 4, 5 and 6 keep the messages; sprites are always released and reloaded below.
      if (newState != 6 && newState != 5 && newState != 4) {
         for(int i = 0; i < this.messages.length; ++i) {
            this.messages[i] = null;
         }
      }

      for(int i = 0; i < this.sprites.length; ++i) {
         this.sprites[i] = null;
      }

      this.collectGarbage();
      switch(newState) {
      case 0:
         this.sprites[0] = this.loadSprite(23, this.spriteSizes[0], null);
         this.sprites[1] = this.loadSprite(22, this.spriteSizes[1], null);
         break;
      case 1:
      case 12:
         // State 12 is a save-then-menu request: it saves, then behaves and is stored as state 1.
         if (newState == 12) {
            newState = 1;
            this.saveSettings();
         }

         this.menu = new List(Texts.get(0), List.IMPLICIT);
         // The continue entry exists only with a game in progress, which shifts every later entry
         // down by one.
         if (this.mode == 1) {
            this.menu.append(Texts.get(1), null);
         }

         this.menu.append(Texts.get(2), null);
         this.menu.append(Texts.get(5), null);
         this.menu.append(Texts.get(3), null);
         this.menu.append(Texts.get(7), null);
         // this.state is still the previous screen here, so returning from options, the score
         // screen or help reselects that entry. For example, back from help with a game in
         // progress selects index 4.
         if (this.state == 2) {
            this.menu.setSelectedIndex(1 + (this.mode == 1 ? 1 : 0), true);
         } else if (this.state == 7) {
            this.menu.setSelectedIndex(2 + (this.mode == 1 ? 1 : 0), true);
         } else if (this.state == 8) {
            this.menu.setSelectedIndex(3 + (this.mode == 1 ? 1 : 0), true);
         }

         this.menu.addCommand(this.backCommand);
         this.menu.setCommandListener(this);
         this.display.setCurrent(this.menu);
         break;
      case 2:
         this.menu = new List(Texts.get(6), List.IMPLICIT);
         this.menu.append(Texts.get(12), null);
         this.menu.addCommand(this.backCommand);
         this.menu.setCommandListener(this);
         this.display.setCurrent(this.menu);
         break;
      case 3:
         this.menu = new List(Texts.get(13), List.IMPLICIT);
         this.menu.append(Texts.get(14), null);
         this.menu.append(Texts.get(16), null);
         // Coming back from key binding reselects the binding entry instead of the reset entry.
         if (this.state == 4) {
            this.menu.setSelectedIndex(1, true);
         }

         this.menu.addCommand(this.backCommand);
         this.menu.setCommandListener(this);
         this.display.setCurrent(this.menu);
         break;
      case 4:
         this.consumeKeys();
         // The prompt for the current action is rendered once into an image 32 px narrower than
         // the screen; paint draws it at x = 2.
         this.images[0] = this.renderText(Texts.get(17, new String[]{Texts.get(KEY_PROMPTS[this.actionIndex])}), 2, this.canvas.screenWidth - 32, 0, -1);
         this.display.setCurrent(this.canvas);
         break;
      case 5:
      case 6:
      default:
         break;
      case 7:
         // Score screen from the menu: lastScore 0 hides the second score row, and the mode is
         // parked in previousMode until a key returns to the menu.
         this.lastScore = 0;
         this.messages = new String[1];
         this.messages[0] = Texts.get(4);
         this.sprites[0] = this.loadSprite(17, this.spriteSizes[0], null);
         this.sprites[1] = this.loadSprite(5, this.spriteSizes[1], null);
         this.sprites[2] = this.loadSprite(0, this.spriteSizes[2], null);
         this.sprites[3] = this.loadSprite(7, this.spriteSizes[3], null);
         // Only the two animated sprites need the key colour cleared, since paint draws them with
         // transparency.
         this.makeTransparent(this.sprites[0]);
         this.makeTransparent(this.sprites[1]);
         this.previousMode = this.mode;
         this.mode = 2;
         this.consumeKeys();
         this.display.setCurrent(this.canvas);
         break;
      case 8:
         this.section = -1;
         if (!this.singlePageHelp) {
            this.sprites[0] = this.loadSprite(12, this.spriteSizes[0], null);
            this.sprites[1] = this.loadSprite(11, this.spriteSizes[1], null);
         }

         this.showHelp();
         break;
      case 9:
         this.consumeKeys();
         // Starting a new game sets mode 1, so later saves include the game state and the menu
         // offers continue.
         this.game.resetGame();
         this.game.startLevel();
         this.mode = 1;
         this.display.setCurrent(this.canvas);
         break;
      case 10:
         this.mode = 0;
         this.previousMode = 0;
         // A new high score replaces the caption with text 3 and clears lastScore, so only the
         // high score row is drawn. Otherwise the final score goes in the second row.
         if (this.game.score > this.highScore) {
            this.messages[0] = Texts.get(3);
            this.highScore = this.game.score;
            this.lastScore = 0;
         } else {
            this.lastScore = this.game.score;
         }

         // Saving here records the score, and the game state is dropped because mode is now 0.
         this.saveSettings();
         this.sprites[0] = this.loadSprite(17, this.spriteSizes[0], null);
         this.sprites[1] = this.loadSprite(5, this.spriteSizes[1], null);
         this.sprites[2] = this.loadSprite(0, this.spriteSizes[2], null);
         this.sprites[3] = this.loadSprite(7, this.spriteSizes[3], null);
         this.makeTransparent(this.sprites[0]);
         this.makeTransparent(this.sprites[1]);
         this.display.setCurrent(this.canvas);
         break;
      case 11:
         this.messages = new String[1];
         this.messages[0] = Texts.get(52);
         // The game keeps its state, and update moves to state 9 directly on the next key so
         // setState does not reset it.
         this.game.resume();
         this.consumeKeys();
         this.display.setCurrent(this.canvas);
      }

      this.state = newState;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.backCommand) {
         // Back quits from the main menu, goes from key settings to options, ends help, and
         // returns to the main menu from anything else.
         switch(this.state) {
         case 1:
            this.destroyApp(true);
            this.notifyDestroyed();
            break;
         case 3:
            this.setState((byte)2);
            break;
         case 8:
            this.closeHelp();
            break;
         default:
            this.setState((byte)1);
         }
      }

      if (command == this.moreCommand) {
         this.showHelp();
      }

      // Without a game in progress, the index is shifted up by one so that each number maps to one
      // action. Index 0 becomes 1 and starts a new game (state 9); with a game in progress, index
      // 0 continues it (state 11).
      if (command == List.SELECT_COMMAND) {
         int selectedIndex = ((List)displayable).getSelectedIndex();
         if (this.state == 1) {
            if (this.mode != 1) {
               ++selectedIndex;
            }

            if (selectedIndex == 0) {
               this.setState((byte)11);
            } else if (selectedIndex == 1) {
               this.setState((byte)9);
            } else if (selectedIndex == 2) {
               this.setState((byte)2);
            } else if (selectedIndex == 3) {
               this.setState((byte)7);
            } else if (selectedIndex == 4) {
               this.setState((byte)8);
            }
         } else if (this.state == 2) {
            if (selectedIndex == 0) {
               this.setState((byte)3);
            }
         } else if (this.state == 3) {
            if (selectedIndex == 0) {
               // Resetting restores the constructor defaults, saves them and confirms with a 1.5 s
               // alert over the list.
               this.keyMap[1] = 8;
               this.keyMap[0] = 2;
               this.keyMap[2] = 4;
               this.keyMap[3] = 6;
               this.keyMap[4] = 5;
               Alert alert = new Alert(Texts.get(53));
               alert.setTimeout(1500);
               alert.setType(AlertType.CONFIRMATION);
               alert.setString(Texts.get(15));
               this.saveSettings();
               this.display.setCurrent(alert);
            } else {
               // Binding starts at action 0. update then fills keyMap one action per accepted key.
               this.actionIndex = 0;
               this.pressedKey = -1;
               this.setState((byte)4);
            }
         }
      }

   }

   public final void showHelp() {
      // The first call into help remembers the mode, for closeHelp to restore.
      if (this.section == -1) {
         this.previousMode = this.mode;
      }

      // Single-page help joins all nine sections with blank lines into one Form, with Back only.
      if (this.singlePageHelp) {
         StringBuffer text = new StringBuffer();

         for(int i = 0; i < HELP_TEXTS.length; ++i) {
            text.append(Texts.get(HELP_TEXTS[i]));
            text.append("\n\n");
         }

         this.helpForm = new Form(Texts.get(8));
         this.helpForm.addCommand(this.backCommand);
         this.helpForm.setCommandListener(this);
         this.helpForm.append(text.toString());
         this.display.setCurrent(this.helpForm);
         return;
      }

      if (!this.demoRunning) {
         // sections 3 to 6 end with a demonstration on the canvas
         if ((this.section == 3 || this.section == 4 || this.section == 5 || this.section == 6) && this.lineIndex >= this.countLines(this.lines)) {
            if (this.section == 3) {
               this.previousMode = this.mode;
            }

            this.mode = 2;
            this.demoRunning = true;
            this.consumeKeys();
            // Sections 3 to 6 start demos 1 to 4. The canvas shows the demo and update drives it
            // until showHelp is called again.
            this.game.startDemo(this.section - 2);
            this.display.setCurrent(this.canvas);
         }

         if (this.demoRunning) {
            return;
         }
      } else {
         // A call while a demo runs ends it. The section's lines are already used up, so the code
         // below moves on to the next section.
         this.demoRunning = false;
         this.game.stopDemo();
      }

      if (this.section == -1) {
         this.lineIndex = 0;
         this.section = 0;
         // Help text is wrapped to 122 px in the medium font.
         this.lines = this.wrapText(Texts.get(HELP_TEXTS[this.section]), 122);
      } else if (this.lineIndex >= this.countLines(this.lines)) {
         // After the last page of a section comes the next section; after the ninth, help closes.
         ++this.section;
         if (this.section >= HELP_TEXTS.length) {
            this.closeHelp();
            return;
         }

         this.lineIndex = 0;
         this.lines = this.wrapText(Texts.get(HELP_TEXTS[this.section]), 122);
      }

      this.helpForm = new Form(Texts.get(8));
      this.helpForm.addCommand(this.moreCommand);
      this.helpForm.addCommand(this.backCommand);
      this.helpForm.setCommandListener(this);

      for(int i = this.lineIndex; i < this.lineIndex + 5; ++i) {
         if (i < this.countLines(this.lines)) {
            String line = this.lines[i].toString() + '\n';
            this.helpForm.append(line);
         }
      }

      this.lineIndex += 5;
      this.display.setCurrent(this.helpForm);
   }

   public final void closeHelp() {
      this.section = 0;
      // The mode saved when help opened comes back. With a game in progress, the saved record is
      // read again, so the game holds what was last saved.
      this.mode = this.previousMode;
      if (this.mode == 1) {
         this.loadSettings();
      }

      this.setState((byte)1);
   }

   public final void paint(Graphics graphics) {
      switch(this.state) {
      case 0: {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
         graphics.setColor(-14648632);
         graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
         // The sprite in slot 1 scrolls upward in a loop. With height 40 and tick 50, offset is
         // 10: rows 10 to 39 are drawn at the top, then rows 0 to 9 just below them.
         int offset = this.tick % this.spriteSizes[1][1];
         int firstHeight = this.spriteSizes[1][1] - offset;
         int secondHeight = this.spriteSizes[1][1] - firstHeight;
         if (this.sprites[1] != null) {
            // The pixel offset is offset rows of the sprite's width. Both pieces are centred
            // vertically using the height of slot 0.
            this.drawSprite(directGraphics, this.sprites[1], false, offset * this.spriteSizes[1][0], this.spriteSizes[1][0], this.canvas.screenWidth - this.spriteSizes[1][0] >> 1, this.canvas.screenHeight - this.spriteSizes[0][1] >> 1, this.spriteSizes[1][0], firstHeight, 0);
         }

         if (this.sprites[1] != null) {
            this.drawSprite(directGraphics, this.sprites[1], false, 0, this.spriteSizes[1][0], this.canvas.screenWidth - this.spriteSizes[1][0] >> 1, (this.canvas.screenHeight - this.spriteSizes[0][1] >> 1) + firstHeight, this.spriteSizes[1][0], secondHeight, 0);
         }

         if (this.sprites[0] != null) {
            // Slot 0 is drawn last, with transparency, over the scrolling strip.
            this.drawSprite(directGraphics, this.sprites[0], true, 0, this.spriteSizes[0][0], this.canvas.screenWidth - this.spriteSizes[0][0] >> 1, this.canvas.screenHeight - this.spriteSizes[0][1] >> 1, this.spriteSizes[0][0], this.spriteSizes[0][1], 0);
         }
         break;
      }
      case 4:
         graphics.setColor(-1);
         graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
         if (this.images[0] != null) {
            // Anchor 20 is TOP|LEFT in MIDP Graphics.
            graphics.drawImage(this.images[0], 2, 20, 20);
         }
         break;
      case 7:
      case 10: {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
         graphics.setColor(-11631576);
         graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
         graphics.setColor(0);
         if (this.messages[0] != null) {
            graphics.setFont(this.fonts[2]);
            // Anchor 17 is TOP|HCENTER, centring the caption at a quarter of the screen height.
            graphics.drawString(this.messages[0], this.canvas.screenWidth >> 1, this.canvas.screenHeight >> 2, 17);
         }

         // The high score sits on a 12 px band at two thirds of the height; the last score, when
         // above zero, sits on a band at five sixths.
         graphics.fillRect(0, this.canvas.screenHeight / 3 << 1, this.canvas.screenWidth, 12);
         this.drawNumber(directGraphics, this.highScore, 0, this.canvas.screenWidth >> 1, this.canvas.screenHeight / 3 << 1, this.sprites[2], null, 5);
         if (this.lastScore > 0) {
            graphics.fillRect(0, this.canvas.screenHeight / 6 * 5, this.canvas.screenWidth, 12);
            this.drawNumber(directGraphics, this.lastScore, 0, this.canvas.screenWidth >> 1, this.canvas.screenHeight / 6 * 5, this.sprites[2], null, 5);
         }

         // x runs from -20 to width + 19 and wraps, so the figure enters and leaves fully
         // off-screen.
         int x = this.tick % (this.canvas.screenWidth + 40) - 20;
         int y = (this.canvas.screenHeight / 3 << 1) - this.spriteSizes[0][1];
         // Both animated sprites are strips of four frames side by side. (tick >> 1) % 4 picks the
         // frame, and since tick grows by 2 per update, the frame advances every update.
         this.drawSprite(directGraphics, this.sprites[0], true, this.spriteSizes[0][0] / 4 * ((this.tick >> 1) % 4), this.spriteSizes[0][0], x, y, this.spriteSizes[0][0] / 4, this.spriteSizes[0][1], 0);
         // Slot 1 trails slot 0 by its frame width plus 12 px, with both bottoms aligned.
         this.drawSprite(directGraphics, this.sprites[1], true, this.spriteSizes[1][0] / 4 * ((this.tick >> 1) % 4), this.spriteSizes[1][0], x - this.spriteSizes[1][0] / 4 - 12, y + this.spriteSizes[0][1] - this.spriteSizes[1][1], this.spriteSizes[1][0] / 4, this.spriteSizes[1][1], 0);
         graphics.setColor(268288447);
         int[] lineStartOffsets = new int[]{5, 3, 1, 1};
         int[] lineEndOffsets = new int[]{12, 11, 12, 13};
         // The line joins the two sprites; its ends move with the frame through the two offset
         // tables.
         graphics.drawLine(x - 12, y + this.spriteSizes[0][1] - this.spriteSizes[1][1] + lineStartOffsets[(this.tick >> 1) % 4], x + 1, y + lineEndOffsets[(this.tick >> 1) % 4]);
         break;
      }
      case 8:
         // During help, the canvas shows only a running demo.
         if (this.demoRunning) {
            this.game.paint(graphics);
         }
         break;
      case 9:
         this.game.paint(graphics);
         break;
      case 11:
         this.game.paint(graphics);
         graphics.setColor(-1);
         graphics.setFont(this.fonts[2]);
         // The resume message sits above the bottom edge, two large-font lines up, over the game.
         graphics.drawString(this.messages[0], this.canvas.screenWidth >> 1, this.canvas.screenHeight - (this.fonts[2].getHeight() << 1) - 2, 17);
         break;
      default:
         break;
      }

   }

   public final void drawNumber(DirectGraphics graphics, int value, int compareValue, int centerX, int y, short[] digits, short[] separators, int count) {
      // count is the number of digits shown, with leading zeros, and must be 1 to 5. For count 5
      // the first divisor is 10000.
      int divisor = this.powers[count - 1];
      int separatorPosition = count - 3;
      if (value < 0) {
         value = 0;
      }

      // Starts half an estimated width left of centerX: with count 5 that is (40 + 1 + 1) >> 1 =
      // 21 px.
      int x = centerX - (8 * count + 1 + (count > 2 ? 1 : 0) >> 1);

      for(int i = 0; i < count; ++i) {
         int digit = value / divisor;
         // The digit sheet is 80 px wide with two 12-row bands: digits 5 to 9 in the first band, 0
         // to 4 in the second, each 16 px wide with two 8 px variants. Digit 7 gives (4 - 2) * 16
         // = 32.
         int frame = (4 - digit % 5) * 16;
         // A compareValue of 0 picks the second variant for every digit. Otherwise only digits
         // equal to compareValue's digit at the same position get it.
         if (compareValue == 0) {
            frame += 8;
         } else {
            int compareDigit = compareValue / divisor;
            if (compareDigit == digit) {
               frame += 8;
            }

            compareValue -= compareDigit * divisor;
         }

         if (digit < 5) {
            // 960 = 12 rows * 80 px, which moves to the second band. Digit 3 ends at 16 + 8 + 960
            // = 984.
            frame += 960;
         }

         // Every digit has a 1 px separator column before it, except the one at count - 3. That
         // position gets a 3 px piece, or only a 1 px gap when separators is null.
         if (i != separatorPosition) {
            this.drawSprite(graphics, separators, false, 0, 5, x++, y, 1, 12, 0);
         } else if (separators != null) {
            this.drawSprite(graphics, separators, false, 2, 5, x, y, 3, 12, 0);
            x += 3;
         } else {
            ++x;
         }

         this.drawSprite(graphics, digits, false, frame, 80, x, y, 8, 12, 0);
         x += 8;
         value -= digit * divisor;
         divisor /= 10;
      }

      // A closing 1 px column ends the number.
      this.drawSprite(graphics, separators, false, 0, 5, x++, y, 1, 12, 0);
   }

   public final void drawSprite(DirectGraphics graphics, short[] pixels, boolean transparent, int offset, int scanLength, int x, int y, int width, int height, int manipulation) {
      // A null array draws nothing, so screens whose sprites were freed or failed to load are
      // skipped. Every call uses pixel format 4444.
      if (pixels != null) {
         graphics.drawPixels(pixels, transparent, offset, scanLength, x, y, width, height, manipulation, 4444);
      }
   }

   public final void drawKeypad(DirectGraphics graphics, int key) {
      // The keypad image sits in the bottom-right corner.
      int x = this.canvas.screenWidth - this.spriteSizes[1][0];
      int y = this.canvas.screenHeight - this.spriteSizes[1][1];
      this.drawSprite(graphics, this.sprites[1], true, 0, this.spriteSizes[1][0], x, y, this.spriteSizes[1][0], this.spriteSizes[1][1], 0);
      if (key > -1) {
         // map the key to its cell in the 3x4 keypad grid
         if (key == 0) {
            key = 11;
         } else if (key == 11) {
            key = 12;
         }

         // Key 1 becomes cell 0 (column 0, row 0). Key 0 becomes 10 (column 1, row 3), key 10
         // becomes 9 (column 0, row 3), and key 11 becomes 11 (column 2, row 3).
         --key;
         int column = key % 3;
         int row = key / 3;
         // Cells are 13 px apart across and 11 px down, starting 3 px and 8 px into the keypad.
         this.drawSprite(graphics, this.sprites[0], false, 0, this.spriteSizes[0][0], x + 3 + 13 * column, y + 8 + 11 * row, this.spriteSizes[0][0], this.spriteSizes[0][1], 0);
      }

   }

   public final void update() {
      // The shared generator advances on every call, even while paused; the result is discarded.
      randomInt(2);
      if (this.paused) {
         return;
      }

      switch(this.state) {
      case 0:
         // Any key skips the splash. Otherwise tick reaches 122 after 61 updates, and the menu
         // follows.
         if (!this.consumeKeys()) {
            this.tick += 2;
            if (this.tick <= 120) {
               break;
            }
         }

         this.setState((byte)1);
         break;
      case 4:
         // After all five actions are bound, a key leaves at once. Without one, tick counts up,
         // and the 16th quiet update returns to key settings.
         if (this.actionIndex >= 5 && (this.consumeKeys() || ++this.tick > 15)) {
            this.setState((byte)3);
            return;
         }

         // Only one key is taken per update; any others wait for the following updates.
         this.pressedKey = (byte)this.nextKey();
         if (this.pressedKey != -1) {
            boolean alreadyUsed = false;

            // A key already bound to an earlier action is ignored, so the player must pick
            // another.
            for(int i = 0; i < this.actionIndex; ++i) {
               if (this.keyMap[i] == this.pressedKey) {
                  alreadyUsed = true;
                  break;
               }
            }

            // Keys 0 to 11 can be bound, and 10 and 11 get their own text names.
            if (!alreadyUsed && this.pressedKey <= 11) {
               this.keyMap[this.actionIndex] = this.pressedKey;
               String keyName;
               if (this.pressedKey == 10) {
                  keyName = Texts.get(25);
               } else if (this.pressedKey == 11) {
                  keyName = Texts.get(24);
               } else {
                  keyName = String.valueOf(this.pressedKey);
               }

               String actionName = Texts.get(ACTION_NAMES[this.actionIndex]);
               ++this.actionIndex;
               if (this.actionIndex < 5) {
                  this.images[0] = this.renderText(Texts.get(17, new String[]{Texts.get(KEY_PROMPTS[this.actionIndex])}), 2, this.canvas.screenWidth - 32, 0, -1);
                  this.display.setCurrent(this.canvas);
               } else {
                  // With all actions bound, the prompt is removed and tick restarts the exit
                  // countdown checked above.
                  this.images[0] = null;
                  this.tick = 0;
               }

               Alert alert = new Alert(Texts.get(53));
               alert.setTimeout(1500);
               alert.setType(AlertType.CONFIRMATION);
               alert.setString(Texts.get(23, new String[]{keyName, actionName}));
               this.display.setCurrent(alert);
            }
         }
         break;
      case 7:
      case 10:
         this.tick += 2;
         // Any key leaves the score screen, restores the parked mode and returns to the menu.
         if (this.consumeKeys()) {
            this.mode = this.previousMode;
            this.setState((byte)1);
         }
         break;
      case 8:
         if (this.demoRunning) {
            this.game.update();
         }
         break;
      case 9:
         this.game.update();
         break;
      case 11:
         if (this.consumeKeys()) {
            // Setting the field directly resumes play without setState, so the game is not reset
            // and the message is kept.
            this.state = 9;
         }
         break;
      default:
         break;
      }

      // Only the canvas is repainted; Lists, Forms and alerts draw themselves.
      if (this.display.getCurrent() == this.canvas) {
         this.canvas.refresh();
      }

   }

   public static int randomInt(int bound) {
      // The mask keeps 24 non-negative bits, so the result lies in 0 to bound - 1. bound must be
      // positive.
      return (random.nextInt() & 0xffffff) % bound;
   }

   /**
    * Entries are filled from index 0 with no gaps, so the non-null count equals the number of
    * lines used.
    */
   public final int countLines(StringBuffer[] buffers) {
      int count = 0;

      for(int i = 0; i < buffers.length; ++i) {
         if (buffers[i] != null) {
            ++count;
         }
      }

      return count;
   }

   public final StringBuffer[] wrapText(String text, int maxWidth) {
      int length = text.length();
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      StringBuffer word = new StringBuffer(32);
      // Sizes the line array generously from the text length: 300 characters at width 122 give 300
      // * 20 / 122 + 5 = 54 slots.
      StringBuffer[] result = new StringBuffer[length * 20 / maxWidth + 5];
      int row = 0;
      // Text that fits in one line is returned as a single entry, without splitting.
      if (font.stringWidth(text) > maxWidth) {
         char[] chars = text.toCharArray();
         int wordWidth = 0;
         int lineWidth = 0;
         int spaceWidth = font.charWidth(' ');

         for(int i = 0; i < length; ++i) {
            if (chars[i] != ' ') {
               wordWidth += font.charWidth(chars[i]);
               word.append(chars[i]);
            }

            // A word ends at a space or at the last character, which is already part of the word.
            if (i == length - 1 || chars[i] == ' ') {
               if (lineWidth == 0) {
                  result[row] = new StringBuffer();
               }

               // A word that fits is added to the current line with a trailing space, which is
               // counted in the width.
               if (lineWidth + spaceWidth + wordWidth <= maxWidth) {
                  result[row].append((Object)word);
                  result[row].append(' ');
                  lineWidth += wordWidth + spaceWidth;
               } else if (wordWidth > maxWidth) {
                  // a word wider than a line is split across lines
                  if (wordWidth < maxWidth << 1 && lineWidth != 0) {
                     ++row;
                     result[row] = new StringBuffer();
                     lineWidth = 0;
                  }

                  for(int j = 0; j < word.length(); ++j) {
                     char c = word.charAt(j);
                     if (lineWidth + font.charWidth(c) <= maxWidth) {
                        result[row].append(c);
                        lineWidth += font.charWidth(c);
                     } else {
                        ++row;
                        result[row] = new StringBuffer();
                        result[row].append(c);
                        lineWidth = font.charWidth(c);
                     }
                  }

                  if (lineWidth + spaceWidth <= maxWidth) {
                     result[row].append(' ');
                     lineWidth += spaceWidth;
                  } else {
                     lineWidth = 0;
                  }
               } else {
                  // A word that fits a line by itself but not the current one starts a new line.
                  if (lineWidth == 0) {
                     result[row] = new StringBuffer(word.toString());
                  } else {
                     ++row;
                     result[row] = new StringBuffer(word.toString());
                  }

                  lineWidth = wordWidth;
                  // The trailing space is added only while it keeps the line under maxWidth.
                  if (wordWidth + spaceWidth < maxWidth) {
                     result[row].append(' ');
                     lineWidth += spaceWidth;
                  }
               }

               word.delete(0, word.length());
               wordWidth = 0;
            }
         }
      } else {
         result[0] = new StringBuffer(text);
      }

      return result;
   }

   public final Image renderText(String text, int fontIndex, int width, int color, int background) {
      int length = text.length();
      Font font = this.fonts[fontIndex];
      // Row count assumes every character is as wide as 'W', plus one spare row.
      StringBuffer[] rows = new StringBuffer[length * font.charWidth('W') / width + 1];
      int row = 0;
      if (font.stringWidth(text) > width) {
         int spaceWidth = font.charWidth(' ');
         char[] chars = text.toCharArray();
         int wordStart = 0;
         int lineWidth = 0;
         int wordWidth = 0;

         for(int i = 0; i < length; ++i) {
            if (chars[i] != ' ') {
               wordWidth += font.charWidth(chars[i]);
            }

            if (i == length - 1 || chars[i] == ' ') {
               // The first word of a line gets no leading space. A later word gets one if both
               // fit, or else starts the next row.
               if (lineWidth == 0) {
                  rows[row] = new StringBuffer();
               } else if (lineWidth + wordWidth + spaceWidth <= width) {
                  rows[row].append(' ');
                  lineWidth += spaceWidth;
               } else {
                  ++row;
                  lineWidth = 0;
                  rows[row] = new StringBuffer();
               }

               // At the last character the word includes that character; at a space it stops
               // before it.
               int wordEnd = i == length - 1 ? i + 1 : i;

               for(int j = wordStart; j < wordEnd; ++j) {
                  rows[row].append(chars[j]);
               }

               lineWidth += wordWidth;
               wordStart = i + 1;
               wordWidth = 0;
            }
         }
      } else {
         rows[0] = new StringBuffer(text);
      }

      int fontHeight = font.getHeight();
      // Each row takes the font height plus 1 px, with 1 px extra at the bottom: three rows of a
      // 14 px font make 46 px.
      int height = (fontHeight + 1) * (row + 1) + 1;
      Image image = Image.createImage(width, height);
      Graphics graphics = image.getGraphics();
      graphics.setColor(background);
      graphics.fillRect(0, 0, width, height);
      graphics.setColor(color);
      graphics.setFont(font);

      for(int i = 0; i <= row; ++i) {
         String line = rows[i].toString();
         // Each row is centred horizontally and drawn at its row offset with anchor TOP|LEFT.
         graphics.drawString(line, width - font.stringWidth(line) >> 1, i * (fontHeight + 1), 20);
      }

      return image;
   }

   // Replaces the key colour with fully transparent pixels.
   public final void makeTransparent(short[] pixels) {
      // The key colour is compared against each pixel as a short, so only exact matches change.
      int keyColor = -2942;
      int transparent = 0;

      for(int i = 0; i < pixels.length; ++i) {
         if (pixels[i] == keyColor) {
            pixels[i] = (short)transparent;
         }
      }

   }

   // Reads a palette image: width, height, palette size, palette, then 4-bit or 8-bit indices.
   public final short[] loadSprite(int id, int[] size, short[] reuse) {
      short[] pixels = null;

      try {
         // Resource "/i" followed by the id holds a big-endian width, height and one palette-size
         // byte, then the palette as shorts.
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/i" + id));
         int width = stream.readInt();
         int height = stream.readInt();
         // The shifts read the byte as unsigned, giving 0 to 255 entries.
         int paletteSize = stream.readByte() << 24 >>> 24;
         short[] palette = new short[paletteSize];

         for(int i = 0; i < paletteSize; ++i) {
            palette[i] = stream.readShort();
         }

         // The caller's array is filled in place only when its length matches exactly; otherwise a
         // new one is made.
         if (reuse != null && reuse.length == width * height) {
            pixels = reuse;
         } else {
            pixels = new short[width * height];
         }

         // Up to 16 colours pack two pixels per byte, low nibble first: byte 0x3A gives
         // palette[10] and then palette[3]. An odd pixel count leaves the last pixel 0.
         if (paletteSize <= 16) {
            for(int i = 0; i < pixels.length >> 1; ++i) {
               int packed = stream.readByte() & 0xff;
               pixels[i << 1] = palette[packed & 0xf];
               pixels[(i << 1) + 1] = palette[packed >> 4 & 0xf];
            }
         } else {
            for(int i = 0; i < pixels.length; ++i) {
               pixels[i] = palette[stream.readByte() & 0xff];
            }
         }

         // size is updated only after the whole image is read. An IOException earlier leaves it
         // unchanged and returns null or the partly filled array.
         if (size != null) {
            size[0] = width;
            size[1] = height;
         }

         stream.close();
         return pixels;
      } catch (IOException e) {
      }

      return pixels;
   }

   static {
      random = new Random();
   }
}
