/*
 * Holds the game's English texts in one array indexed by number, and fills numbered placeholders
 * in them. get(n) returns an entry as it is; get(n, params) replaces {0}, {1}, ... in order with
 * the matching parameter. Entries 11 and 33 are null.
 */
package unnamed;

public class Texts {
   // {0}, {1}, ... in a text stand for the parameters given to get(n, params).
   public static final String[] TEXTS = new String[]{
      "SkyDiver",
      "Continue",
      "New game",
      "Top score",
      "High score",
      "Settings",
      "Settings",
      "Instructions",
      "Instructions",
      "More",
      "Back",
      null,
      "Keys",
      "Keys",
      "Default keys",
      "The default keys are set again.",
      "Change keys",
      "Press the key for {0}",
      "tilting forward",
      "tilting back",
      "turning left",
      "turning right",
      "the chute and the brakes",
      "Key {0} now does {1}.",
      "#",
      "*",
      // 26-35: the help sections
      "Jump from the plane, fall through the rings and land on the target. Each jump scores points for the landing, the rings passed and the time taken. Score the points the level needs to go on to the next one; too few cost one of your three lives.",
      "At the top of the screen you see your height in metres, an arrow and the distance to the target, and the wind's direction and strength.",
      "Keys: 2 and 8 tilt forward and back, 4 and 6 turn, 5 opens the chute. Settings, Keys changes them. Any other key, such as a soft key, pauses the game.",
      "Free fall: turn with 4 and 6 until the arrow at the top points up, then tilt forward with 2 to glide towards the target. 8 tilts back. Tilt further and you dive faster, but glide less.",
      "Rings hang on the way down. Fall through them for points: the nearer their centre, the higher the percentage. Yellow rings score once, blue ones twice, red ones three times.",
      "Below 1200 metres, 5 opens the chute. Below 800 metres a warning flashes: open it at once, or you hit the ground too fast and crash.",
      "Under the chute, 4 and 6 steer. Hold 5 or 8 to brake for a soft landing, but not for long, or the chute stalls and you drop.",
      null,
      "Every third level starts with a bonus round: steer with 2, 4, 6 and 8 through 20 rings. Pass all of them to win back a lost life.",
      "Land in the middle of the target's rings for the most points, and not in the water. Landing on a small target of a single ring scores every point of the jump. With no lives left the game is over.",
      // 36-51: labels the game draws
      "Level",
      "Points needed",
      "Lives",
      "Score",
      "Level passed!",
      "Not enough points",
      "Far too few points",
      "Bonus round",
      "Bonus score",
      "Extra life!",
      "Open the chute!",
      "Stall!",
      "Ring!",
      "Missed",
      "Jump!",
      "Game over",
      "Press any key",
      "Keys",
      // 54-58: the five actions
      "Forward",
      "Back",
      "Left",
      "Right",
      "Chute and brakes"
   };

   /**
    * Returns null for entries 11 and 33; an n outside 0 to 58 throws
    * ArrayIndexOutOfBoundsException.
    */
   public static String get(int n) {
      return TEXTS[n];
   }

   /**
    * Each {i} for i below params.length must appear in the text, or indexOf gives -1 and substring
    * throws; a null entry throws as soon as params is not empty. Only the first {i} is replaced.
    * Skipping at + 3 assumes a one-digit index. Example: get(23, {"5", "Forward"}) turns "Key {0}
    * now does {1}." into "Key 5 now does Forward.". With an empty params the entry comes back
    * unchanged.
    */
   public static String get(int n, String[] params) {
      String text = TEXTS[n];
      for (int i = 0; i < params.length; ++i) {
         int at = text.indexOf("{" + i + "}");
         text = text.substring(0, at) + params[i] + text.substring(at + 3);
      }
      return text;
   }
}
