import com.nokia.mid.appl.tpin.Texts;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves both as the Canvas that draws the table and as the Runnable game loop; keyPressed and
 * keyReleased only buffer events, which handleInput later applies on the game thread, so game
 * state is changed from one thread.
 */
class ClubballGame extends Canvas implements Runnable, CommandListener {
   /**
    * Advances by the tick count of each frame in state 120; the combo window (256 ticks) and the
    * nudge lockout (70 ticks after launch) are measured against it.
    */
   private int elapsedTicks = 0;
   private int score;
   private int lives;
   /**
    * Tick of the last top-lane hit; a hit on target group 4 or 5 within 256 ticks of it (about 8.5
    * s at 30 ticks per second) continues the combo, otherwise comboCount restarts at 1.
    */
   private int lastComboTick = 0;
   private int comboCount = 0;
   /**
    * Raised by one each time group 1 is completed during a running bumper frenzy, capped at 6;
    * each bumper hit then gives (level + 4) * 100 bonus points instead of 100.
    */
   private int bumperLevel = 0;
   /**
    * Raised during a running jackpot timer when group 8 is completed again, capped at 3; addPoints
    * multiplies diverted points by 2 + this level.
    */
   private int jackpotLevel = 0;
   /**
    * Bonus gathered during a ball; countBonus multiplies it, adds it to score and sets it to -1,
    * which tells state 130 that the bonus count has been queued.
    */
   private int pendingPoints = 0;
   /**
    * Filled by addPoints instead of score while jackpotTimer runs; only a right-lane hit with lamp
    * group 12 lit moves it into score.
    */
   private int jackpot = 0;
   /**
    * Frenzy countdown in ticks, -1 when idle; 900 ticks is 30 s at 30 ticks per second.
    */
   private int bumperTimer = -1;
   /**
    * Jackpot countdown in ticks, -1 when idle; set to 900 or 1800 by top-lane combos.
    */
   private int jackpotTimer = -1;
   /**
    * Ticks left to show pendingPoints on the HUD after a bonus gain, -1 when idle.
    */
   private int pointsTimer = -1;
   /**
    * Ticks left to show the jackpot total after points are diverted into it, -1 when idle.
    */
   private int jackpotDisplayTimer = -1;
   /**
    * Key direction of the last nudge; paint shifts the table along it while shakeTimer is
    * positive.
    */
   private int nudgeDirection = 0;
   private int shakeTimer = -1;
   /**
    * Nudge pressure in ticks: each nudge adds 40 (or sets 40 from idle) and it drops by one per
    * tick. Three quick nudges give 40, 80, 120: the second passes 60 and warns, the third passes
    * 80 and tilts.
    */
   private int tiltTimer = -1;
   private int phase = 0;
   /**
    * While set, target lines are ignored, bumper and kicker responses and sound effects are
    * skipped, flipper and nudge keys do nothing, and the drained ball is always lost.
    */
   private boolean tilted = false;
   /**
    * Columns 3-6 of every lamp in savedGroupIds copied at tilt time; restored and redrawn when the
    * tilted ball drains, then set back to null.
    */
   private int[][][] savedGroupStates = null;
   /**
    * Kept sorted from highest to lowest by insertHighScore; topDates holds the matching packed
    * date of each entry.
    */
   protected int[] topScores = new int[5];
   protected int[] topDates = new int[5];
   /**
    * Priority of each of the 35 sound effects by index; hitTarget keeps the highest candidate, and
    * playSoundEffect starts a sound only if its priority is at least that of the one marked as
    * playing.
    */
   public static final int[] soundPriorities = new int[]{1000, 930, 910, 920, 960, 940, 50, 50, 50, 100, 200, 120, 220, 240, 50, 50, 50, 50, 50, 50, 300, 500, 520, 400, 320, 330, 700, 720, 620, 30, 810, 820, 840, 860, 880};
   /**
    * FIFO of HUD lines; slot 0 is the one shown and its timer counts down in ticks, the rest wait
    * their turn.
    */
   private String[] messageQueue = new String[64];
   private int[] messageTimers = new int[64];
   private int messageCount = 0;
   private static Font largeFont;
   private static Font smallFont;
   private static Font currentFont;
   /**
    * 128x16 strip redrawn by redrawHud and copied over the top of the screen by paint.
    */
   private static Image hudImage;
   private static Graphics hudGraphics;
   /**
    * Lamp sprites loaded from resources /0 to /41; objectStates column 2 indexes into it.
    */
   private Image[] sprites;
   /**
    * Per lamp, a sprite-sized patch of the unlit table copied at load time, used to erase the lamp
    * from the level image.
    */
   private Image[][] bakedImages;
   // Each entry: x, y, sprite index, state (0 off, 1 lit, >1 blink period), blink phase, lit-phase length, remaining blinks.
   private int[][][] objectStates;
   /**
    * Lamp groups whose states survive saving, loading and a tilt; startBall also leaves groups 3
    * to 6 lit across balls.
    */
   private int[] savedGroupIds = new int[]{3, 4, 5, 6, 12};
   /**
    * Per target group, the segments (x1, y1, x2, y2 in table pixels) that register a hit; the
    * group index is what hitTarget switches on, not a lamp group. segmentsCross counts a crossing
    * in one direction only, so swapping a segment's endpoints reverses which way the ball must
    * travel.
    */
   private int[][][] targetLines = new int[][][]{{{109, 49, 123, 49}, {124, 49, 138, 49}, {139, 49, 153, 49}}, {{78, 64, 63, 64}, {92, 64, 78, 64}, {119, 66, 106, 58}, {129, 71, 119, 66}, {141, 76, 129, 71}}, {{44, 37, 49, 52}}, {{62, 16, 62, 2}}, {{18, 185, 24, 198}}, {{117, 143, 130, 154}}, {{91, 32, 91, 18}}, {{88, 158, 76, 152}, {98, 163, 88, 158}, {111, 170, 98, 163}}, {{38, 213, 42, 225}, {33, 202, 38, 213}, {30, 193, 32, 202}}, {{114, 242, 117, 232}, {117, 232, 120, 221}, {120, 221, 123, 209}, {123, 209, 127, 197}}, {{57, 146, 48, 138}, {48, 138, 38, 131}, {38, 131, 28, 122}}, {{89, 152, 110, 162}, {110, 162, 117, 169}}, {{18, 263, 31, 263}, {124, 263, 137, 263}}, {{31, 263, 44, 263}}};
   /**
    * Per flipper and pose, the table-pixel position of the flipper image; initFlipperPolygons also
    * adds it to the collision shapes.
    */
   public static final int[][][] flipperOffsets = new int[][][]{{{65, 119}, {65, 114}}, {{108, 119}, {108, 114}}, {{52, 295}, {52, 290}}, {{91, 295}, {91, 290}}};
   /**
    * Per flipper and pose, the table-pixel corner where the 28x19 mask is copied into
    * collisionMap.
    */
   private int[][][] maskOffsets = new int[][][]{{{64, 114}, {64, 114}}, {{109, 114}, {109, 114}}, {{52, 290}, {52, 290}}, {{91, 290}, {91, 290}}};
   private byte[][][] flipperMasks;
   /**
    * Indexed [pose][flipper][point][x or y]; points 0-2 are a triangle and points 3-4 a bounding
    * box origin and size, relative until initFlipperPolygons offsets and scales them.
    */
   private int[][][][] flipperPolygons = new int[][][][]{{{{1, -5}, {29, -12}, {31, 14}, {1, -12}, {29, 25}}, {{24, -5}, {-6, 14}, {-4, -12}, {-6, -12}, {29, 26}}, {{1, -5}, {29, -12}, {31, 14}, {1, -12}, {29, 25}}, {{24, -5}, {-6, 14}, {-4, -12}, {-6, -12}, {29, 26}}, {{1, -5}, {29, -12}, {31, 14}, {1, -12}, {29, 25}}}, {{{-1, 18}, {29, -1}, {30, 24}, {-1, -1}, {30, 24}}, {{26, 18}, {-5, 24}, {-4, -1}, {-5, -1}, {30, 25}}, {{-1, 18}, {29, -1}, {30, 24}, {-1, -1}, {30, 24}}, {{26, 18}, {-5, 24}, {-4, -1}, {-5, -1}, {30, 25}}, {{26, 18}, {-5, 24}, {-4, -1}, {-5, -1}, {30, 25}}}};
   /**
    * Per flipper, set when releaseFlipper found the ball overlapping the raised shape; run()
    * retries the release each frame and paint keeps drawing the raised pose meanwhile.
    */
   private boolean[] releasePending = new boolean[4];
   /**
    * Side 0 drives flippers 0 and 2, side 1 drives flippers 1 and 3, so each key moves an upper
    * and a lower flipper together.
    */
   private int[][] flipperIndices = new int[][]{{0, 2}, {1, 3}};
   /**
    * Per side, true while the flipper key is held; swingFlipper acts only on the change from false
    * to true, so key repeats do not kick the ball again.
    */
   private boolean[] flipperDown = new boolean[2];
   /**
    * Top-left of each bumper sprite in table pixels, used for drawing and, offset to the sprite
    * centre, for finding which bumper was hit.
    */
   private int[][] bumperPositions = new int[][]{{39, 58}, {32, 81}, {56, 75}};
   /**
    * 172 bytes per row, 314 rows: bits 7-5 are layer A, bits 4-2 layer B and bits 1-0 the surface
    * kind (3 bumper, 2 target zone, 1 kicker).
    */
   private byte[] collisionMap;
   /**
    * 169 entries, one per cell of the 13x13 window movePhysics scans, in row-major order; each
    * packs an x part in the high 16 bits and a y part in the low 16 bits, both biased by 1024.
    */
   private int[] normalTable = new int[]{114558676, 110036754, 104335188, 97060755, 88278987, 78120946, 67110912, 56035314, 45877195, 37095315, 29820756, 24119058, 19597012, 118621839, 114558676, 108988191, 101582702, 92014518, 80218092, 67110912, 53938156, 42141622, 32573294, 25167647, 19597012, 15533711, 122947128, 119473791, 114558676, 107349811, 97060755, 83363809, 67110912, 50792417, 37095315, 26806067, 19597012, 14681727, 11208248, 127075785, 124651022, 120784486, 114558676, 104335188, 88278987, 67110912, 45877195, 29820756, 19597012, 13370982, 9504270, 7079369, 130745667, 129369468, 127075785, 122947128, 114558676, 97060755, 67110912, 37095315, 19597012, 11208248, 7079369, 4785532, 3409219, 133301416, 132908232, 132187384, 130745667, 127075785, 114558676, 67110912, 19597012, 7079369, 3409219, 1967352, 1246408, 853160, 134218752, 134218752, 134218752, 134218752, 134218752, 134218752, 67109888, 1024, 1024, 1024, 1024, 1024, 1024, 133301079, 132907831, 132186887, 130745020, 127074870, 114557227, 67108864, 19595563, 7078454, 3408572, 1966855, 1246007, 852823, 130745020, 129368707, 127074870, 122945991, 114557227, 97058924, 67108864, 37093484, 19595563, 11207111, 7078454, 4784771, 3408572, 127074870, 124649969, 120783257, 114557227, 104333483, 88277044, 67108864, 45875252, 29819051, 19595563, 13369753, 9503217, 7078454, 122945991, 119472512, 114557227, 107348172, 97058924, 83361822, 67108864, 50790430, 37093484, 26804428, 19595563, 14680448, 11207111, 118620528, 114557227, 108986592, 101580945, 92012617, 80216083, 67108864, 53936147, 42139721, 32571537, 25166048, 19595563, 15532400, 114557227, 110035181, 104333483, 97058924, 88277044, 78118925, 67108864, 56033293, 45875252, 37093484, 29819051, 24117485, 19595563};
   /**
    * Ball position and velocity in 10-bit fixed point (1024 is one pixel, velocity is per tick);
    * paint draws the ball image 6.5 pixels up and left of this point.
    */
   private int ballX;
   private int ballY;
   private int ballVelX;
   private int ballVelY;
   /**
    * Mutable 172x314 copy of the table with the current lamp states drawn into it.
    */
   private Image levelImage;
   private Graphics levelGraphics;
   private Image[][] flipperImages;
   private Image ballImage;
   private Image[] railImages;
   private Image bumperImage;
   /**
    * Layer values read from the map pixel under the ball centre; ballLayer is the height the ball
    * travels on. paint draws the ball beneath bumpers and rails when ballLayer is 0 or below
    * ballLayerB, otherwise above them.
    */
   int ballLayerA = 0;
   int ballLayerB = 0;
   int ballLayer = 0;
   private static String spareText33;
   private static String menuTitle;
   private static String controlsHelp;
   private static String instructionsTitle;
   private static String instructionsKeys;
   private static String instructionsGoal;
   private static String fireHint;
   private static String topLaneLitMessage;
   private static String comboMessage;
   private static String loopMessage;
   private static String jackpotHitsLeftMessage;
   private static String jackpotMessage;
   private static String jackpotTimeMessage;
   private static String jackpotTimeHint;
   private static String timerLabel;
   private static String jackpotLevelMessage;
   private static String jackpotLevelHint;
   private static String jackpotTimeOverMessage;
   private static String jackpotLabel;
   private static String specialLitMessage;
   private static String specialMessage;
   private static String extraBallLitMessage;
   private static String extraBallMessage;
   private static String scoreLabel;
   private static String pointsLabel;
   private static String bumperFrenzyMessage;
   private static String bumperFrenzyHint;
   private static String bumperLevelMessage;
   private static String bumperLevelHint;
   private static String bumperFrenzyOverMessage;
   private static String leftInlaneMessage;
   private static String rightInlaneMessage;
   private static String ballSaverLampMessage;
   private static String ballSaverLitMessage;
   private static String ballSavedMessage;
   private static String shakeMessage;
   private static String tiltText;
   private static String spareText5;
   private static String otherLampsMessage;
   private static String livesLabel;
   private static String lastLifeText;
   private static String startMenuItem;
   private static String spareText49;
   private static String lampReadyMessage;
   private static String highScoresMenuItem;
   private static String spareText51;
   private static String helpTitle;
   private static String helpMenuItem;
   private static String backLabel;
   private static String exitLabel;
   private static String spareText57;
   private static String spareText58;
   private static String spareText47;
   private static String nextLabel;
   private static String doneLabel;
   private static String multiplierText;
   private static String lampLitMessage;
   private static String spareText35;
   private static String continueMenuItem;
   /**
    * Toggled by applyDebugAction: invincible skips ball loss and tilt, boostEnabled lets key 5
    * push the ball upward during play.
    */
   private boolean invincible = false;
   private boolean boostEnabled = false;
   private MIDlet midlet;
   private Thread gameThread = null;
   public static Random random;
   /**
    * 10 shows the logo, 1 the menu and 100 the table; run() and paint switch on it.
    */
   private int screen;
   private int gameState;
   /**
    * Set with screen by setScreen; the logo screen leaves after 3000 ms measured from
    * screenStartTime.
    */
   private int screenTicks;
   private long screenStartTime;
   private List mainMenu;
   private Command selectCommand;
   private Command exitCommand;
   private Command backCommand;
   private Command nextCommand;
   private Command doneCommand;
   private Form controlsForm;
   private Form instructionsForm;
   private GameScreen tutorialScreen;
   private Displayable currentDisplayable;
   private MenuScreen highScoreScreen;
   private int helpPage;
   /**
    * Shared Display of the MIDlet, set in the constructor and used to switch between menu, forms
    * and this canvas.
    */
   private static Display display;
   private Image logoImage;
   private long pausedDuration;
   private long startTime;
   private long frameCount;
   /**
    * elapsedTicks at launch; nudges are ignored for the first 70 ticks after it.
    */
   private int launchTick;
   /**
    * Tick clock shared by the states: run() converts time since frameStartTime into ticks at this
    * rate, and ticksElapsed counts those already consumed.
    */
   public static int ticksPerSecond;
   public static long frameStartTime;
   public static int ticksElapsed;
   /**
    * Up to 15 buffered key events of [1 pressed or 0 released, key code], written by the key
    * callbacks and drained by handleInput under the same lock.
    */
   private int[][] keyEvents;
   private int keyCount;
   private boolean inMenu;
   /**
    * When non-negative and in the past, run() logs an event and sets it back to -1.
    */
   private static long delayDeadline;
   private static final long[] delayTable;
   SoundManager audioManager;

   /**
    * Records nothing when no game exists (state 250). A ball in play or paused counts as spent, so
    * lives drops by one in this object as well before writing; if no life is left nothing is
    * written and any older record stays. Layout: score, lives, jackpot, then columns 3-6 of each
    * lamp of each savedGroupIds group as ints; I/O errors are ignored.
    */
   public void saveGame() {
      if(this.gameState == 250) {
         return;
      } else {
         if(this.gameState == 120 || this.gameState == 160) {
            --this.lives;
         }

         if(this.lives < 1) {
            return;
         } else {
            try {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(bytes);
               out.writeInt(this.score);
               out.writeInt(this.lives);
               out.writeInt(this.jackpot);

               for(int i = 0; i < this.savedGroupIds.length; ++i) {
                  for(int j = 0; j < this.objectStates[this.savedGroupIds[i]].length; ++j) {
                     for(int k = 3; k < 7; ++k) {
                        out.writeInt(this.objectStates[this.savedGroupIds[i]][j][k]);
                     }
                  }
               }

               this.writeRecord("CLUBBALL_SAVE", bytes.toByteArray());
               out.close();
               bytes.close();
            } catch (Exception ex) {
               ;
            }

         }
      }
   }

   /**
    * resetGame runs first so every lamp is drawn unlit and the state is 110; the record is then
    * read in the order saveGame wrote it. A missing or short record stops reading at that point
    * and keeps whatever was already restored.
    */
   public void loadGame() {
      this.resetGame();

      try {
         byte[] record = this.readRecord("CLUBBALL_SAVE");
         ByteArrayInputStream in = new ByteArrayInputStream(record);
         DataInputStream input = new DataInputStream(in);
         this.score = input.readInt();
         this.lives = input.readInt();
         this.jackpot = input.readInt();
         int[] buffer = new int[7];

         for(int i = 0; i < this.savedGroupIds.length; ++i) {
            for(int j = 0; j < this.objectStates[this.savedGroupIds[i]].length; ++j) {
               for(int k = 3; k < 7; ++k) {
                  buffer[k] = input.readInt();
               }

               // drawObject reads only the position and sprite columns, so drawing before the copy
               // is fine; lamps saved as off need no redraw because resetGame already erased them,
               // and blinking ones start lit until updateObjects toggles them.
               if(buffer[3] > 0) {
                  this.drawObject(this.savedGroupIds[i], j);
               }

               System.arraycopy(buffer, 3, this.objectStates[this.savedGroupIds[i]][j], 3, 4);
            }
         }

         input.close();
         in.close();
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * Opening without create fails when the store does not exist, which the catch reports as no
    * saved game.
    */
   public boolean hasSavedGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("CLUBBALL_SAVE", false);
         if(store.getNumRecords() < 1) {
            store.closeRecordStore();
            return false;
         } else {
            store.closeRecordStore();
            return true;
         }
      } catch (Exception ex) {
         return false;
      }
   }

   public void deleteSavedGame() {
      try {
         RecordStore.deleteRecordStore("CLUBBALL_SAVE");
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * Ten ints: five score and date pairs from rank 0 down, stored as record 1 of its own store.
    */
   public void saveHighScores() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for(int i = 0; i < 5; ++i) {
            out.writeInt(this.topScores[i]);
            out.writeInt(this.topDates[i]);
         }

         this.writeRecord("CLUBBALL_TOP", bytes.toByteArray());
         out.close();
         bytes.close();
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * Any read failure, including the first run with no store, resets all five entries to score 0
    * and a fixed default packed date.
    */
   public void loadHighScores() {
      try {
         byte[] record = this.readRecord("CLUBBALL_TOP");
         ByteArrayInputStream in = new ByteArrayInputStream(record);
         DataInputStream dataIn = new DataInputStream(in);

         for(int i = 0; i < 5; ++i) {
            this.topScores[i] = dataIn.readInt();
            this.topDates[i] = dataIn.readInt();
         }

         dataIn.close();
         in.close();
      } catch (Exception ex) {
         for(int i = 0; i < 5; ++i) {
            this.topScores[i] = 0;
            this.topDates[i] = 16844756;
         }
      }

   }

   /**
    * Finds the first entry strictly below newScore, shifts lower entries down one place (dropping
    * the fifth), stores the score with today's date and saves. Equal scores rank below the older
    * one: with [900, 500, 300, 0, 0], 500 goes to index 2. Returns the rank 0-4, or -1 if it did
    * not place.
    */
   private int insertHighScore(int newScore) {
      for(int i = 0; i < 5; ++i) {
         if(newScore > this.topScores[i]) {
            for(int j = 4; j > i; --j) {
               this.topScores[j] = this.topScores[j - 1];
               this.topDates[j] = this.topDates[j - 1];
            }

            Calendar c = Calendar.getInstance();
            // Calendar.MONTH counts from zero, hence the +1; + binds tighter than <<, so the month
            // is incremented before it is shifted.
            this.topScores[i] = newScore;
            // Date packed as day << 24 | month << 16 | year.
            this.topDates[i] = c.get(Calendar.DATE) << 24 | c.get(Calendar.MONTH) + 1 << 16 | c.get(Calendar.YEAR);
            this.saveHighScores();
            return i;
         }
      }

      return -1;
   }

   private void updateFont() {
      if(this.usesLargeFont()) {
         currentFont = largeFont;
      } else {
         currentFont = smallFont;
      }

   }

   /**
    * 32 ticks is a little over one second at 30 ticks per second.
    */
   private void queueMessage(String message) {
      this.queueWrappedText(message, 32);
   }

   /**
    * Splits recursively, first at line breaks and then at the last space whose prefix fits the
    * 128-pixel HUD, so each queued piece fits one line. Example: if "A B C" is too wide but "A B"
    * fits, "A B" and then "C" are queued with the same duration. A piece with no usable space is
    * queued whole, and pieces past 64 pending messages are dropped.
    */
   private void queueWrappedText(String text, int duration) {
      int lineBreak = text.indexOf('\n');
      if(lineBreak >= 0) {
         this.queueWrappedText(text.substring(0, lineBreak), duration);
         this.queueWrappedText(text.substring(lineBreak + 1), duration);
      } else {
         if(currentFont.stringWidth(text) > 128) {
            int i = text.lastIndexOf(' ');

            // Walks backward through the spaces until the text before one fits; i becomes -1 when
            // none does.
            while(i != -1 && currentFont.stringWidth(text.substring(0, i)) > 128) {
               i = text.lastIndexOf(' ', i - 1);
            }

            if(i > 0) {
               this.queueWrappedText(text.substring(0, i), duration);
               this.queueWrappedText(text.substring(i + 1), duration);
               return;
            }
         }

         if(this.messageCount < 64) {
            // Only a message that becomes the head of the queue is visible, so only then is the
            // HUD redrawn at once.
            if(this.messageCount == 0) {
               this.messageTimers[this.messageCount] = duration;
               this.messageQueue[this.messageCount++] = text;
               this.redrawHud();
            } else {
               this.messageTimers[this.messageCount] = duration;
               this.messageQueue[this.messageCount++] = text;
            }
         }

      }
   }

   /**
    * Counts the head message down by the ticks of this frame; when it goes below zero the queue
    * shifts up one place and the next message shows. With no messages, the HUD is redrawn when a
    * running frenzy or jackpot countdown crosses a whole second so the shown seconds update.
    */
   private void updateMessages(int elapsed) {
      if(this.messageCount > 0 && (this.messageTimers[0] -= elapsed) < 0) {
         for(int i = 0; i < this.messageCount - 1; ++i) {
            this.messageQueue[i] = this.messageQueue[i + 1];
            this.messageTimers[i] = this.messageTimers[i + 1];
         }

         --this.messageCount;
         this.redrawHud();
      } else if(this.messageCount == 0) {
         if(this.bumperTimer >= 0) {
            // Called after run() has decremented the timer. Example: the timer went from 61 to 59
            // with elapsed 2; 59 % 30 + 2 = 31 reaches 30, and the shown value changes from 61 /
            // 30 = 2 to 59 / 30 = 1.
            if(this.bumperTimer % 30 + elapsed >= 30) {
               this.redrawHud();
            }
         } else if(this.jackpotTimer >= 0 && this.jackpotTimer % 30 + elapsed >= 30) {
            this.redrawHud();
         }
      }

   }

   /**
    * Chooses one line by priority: tilt text, then the head message, then the jackpot total or
    * pending bonus while their timers run, then in play the frenzy or jackpot seconds or the
    * score. Out of play it alternates every 2000 ms between the lives text and the fire-key hint,
    * and shows nothing with no lives left.
    */
   private void redrawHud() {
      this.updateFont();
      hudGraphics.setColor(0);
      hudGraphics.fillRect(0, 0, 128, 16);
      hudGraphics.setColor(16713991);
      hudGraphics.setFont(currentFont);
      String text;
      if(this.tilted) {
         text = tiltText;
      } else if(this.messageCount > 0) {
         text = this.messageQueue[0];
      } else if(this.jackpotDisplayTimer >= 0) {
         text = formatText(jackpotLabel, new StringBuffer().append(this.jackpot).toString());
      } else if(this.pointsTimer >= 0) {
         text = formatText(pointsLabel, new StringBuffer().append(this.pendingPoints).toString());
      } else if(this.gameState == 120) {
         if(this.bumperTimer >= 0) {
            text = formatText(timerLabel, new StringBuffer().append(this.bumperTimer / 30).toString());
         } else if(this.jackpotTimer >= 0) {
            text = formatText(timerLabel, new StringBuffer().append(this.jackpotTimer / 30).toString());
         } else {
            text = new StringBuffer().append(this.score).toString();
         }
      } else if(this.lives < 1) {
         text = "";
      } else if((System.currentTimeMillis() / 2000L & 1L) == 0L) {
         if(this.lives > 1) {
            text = formatText(livesLabel, new StringBuffer().append(this.lives).toString());
         } else {
            text = lastLifeText;
         }
      } else {
         text = formatText(fireHint, getKeyName(getKeyCode(FIRE)));
      }

      hudGraphics.drawString(text, 64, 3, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Must run after loadLevelData and before any lamp is drawn, because the baked patches copy the
    * level image as it is at this point; the constructor keeps that order.
    */
   private void loadSprites() {
      this.sprites = new Image[42];

      for(int i = 0; i < 42; ++i) {
         this.sprites[i] = loadImage(new StringBuffer().append("/").append(i).toString());
      }

      // Lamp groups with entries of x, y, sprite index and four zeroed state columns; the group
      // numbers are the ones hitTarget, startBall and paint refer to.
      this.objectStates = new int[][][]{{{113, 37, 0, 0, 0, 0, 0}, {127, 37, 1, 0, 0, 0, 0}, {141, 37, 2, 0, 0, 0, 0}}, {{71, 64, 3, 0, 0, 0, 0}, {85, 64, 4, 0, 0, 0, 0}, {99, 65, 5, 0, 0, 0, 0}, {112, 70, 6, 0, 0, 0, 0}, {124, 77, 7, 0, 0, 0, 0}}, {{96, 53, 8, 0, 0, 0, 0}, {95, 44, 9, 0, 0, 0, 0}, {90, 38, 10, 0, 0, 0, 0}, {85, 36, 11, 0, 0, 0, 0}, {78, 36, 12, 0, 0, 0, 0}, {72, 36, 13, 0, 0, 0, 0}}, {{57, 221, 15, 0, 0, 0, 0}, {53, 210, 15, 0, 0, 0, 0}, {49, 199, 15, 0, 0, 0, 0}}, {{60, 266, 16, 0, 0, 0, 0}, {56, 255, 16, 0, 0, 0, 0}, {52, 244, 16, 0, 0, 0, 0}}, {{92, 265, 17, 0, 0, 0, 0}, {96, 254, 17, 0, 0, 0, 0}, {100, 243, 17, 0, 0, 0, 0}}, {{79, 223, 18, 0, 0, 0, 0}, {77, 210, 18, 0, 0, 0, 0}, {75, 197, 18, 0, 0, 0, 0}}, {{74, 158, 19, 0, 0, 0, 0}, {85, 163, 20, 0, 0, 0, 0}, {96, 168, 21, 0, 0, 0, 0}}, {{60, 240, 22, 0, 0, 0, 0}, {68, 238, 23, 0, 0, 0, 0}, {76, 237, 24, 0, 0, 0, 0}, {84, 238, 25, 0, 0, 0, 0}, {92, 240, 26, 0, 0, 0, 0}}, {{6, 258, 33, 0, 0, 0, 0}, {142, 258, 33, 0, 0, 0, 0}, {69, 291, 34, 0, 0, 0, 0}}, {{124, 22, 14, 0, 0, 0, 0}}, {{54, 285, 27, 0, 0, 0, 0}, {66, 281, 28, 0, 0, 0, 0}, {78, 280, 29, 0, 0, 0, 0}, {90, 281, 30, 0, 0, 0, 0}, {102, 285, 31, 0, 0, 0, 0}}, {{65, 174, 32, 0, 0, 0, 0}}, {{44, 142, 35, 0, 0, 0, 0}, {35, 135, 35, 0, 0, 0, 0}, {26, 128, 35, 0, 0, 0, 0}}, {{105, 229, 36, 0, 0, 0, 0}, {108, 218, 36, 0, 0, 0, 0}, {111, 207, 36, 0, 0, 0, 0}, {114, 196, 36, 0, 0, 0, 0}}, {{40, 211, 37, 0, 0, 0, 0}, {36, 200, 37, 0, 0, 0, 0}, {32, 189, 37, 0, 0, 0, 0}}, {{34, 244, 38, 0, 0, 0, 0}}, {{21, 244, 39, 0, 0, 0, 0}, {126, 246, 39, 0, 0, 0, 0}}, {{39, 58, 40, 0, 0, 0, 0}, {32, 81, 40, 0, 0, 0, 0}, {56, 75, 40, 0, 0, 0, 0}}, {{138, 22, 41, 0, 0, 0, 0}}};
      this.bakedImages = new Image[this.objectStates.length][];

      // Keep a copy of the table background under each object to draw it unlit.
      for(int j = 0; j < this.objectStates.length; ++j) {
         this.bakedImages[j] = new Image[this.objectStates[j].length];

         for(int k = 0; k < this.objectStates[j].length; ++k) {
            this.bakedImages[j][k] = Image.createImage(this.sprites[this.objectStates[j][k][2]].getWidth(), this.sprites[this.objectStates[j][k][2]].getHeight());
            // Draws the level image shifted by the lamp position so the patch holds exactly the
            // area the lamp sprite covers.
            this.bakedImages[j][k].getGraphics().drawImage(this.levelImage, -this.objectStates[j][k][0], -this.objectStates[j][k][1], Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   private void drawObject(int group, int index) {
      int[] state = this.objectStates[group][index];
      this.levelGraphics.drawImage(this.sprites[state[2]], state[0], state[1], Graphics.TOP | Graphics.LEFT);
   }

   private void drawBakedObject(int group, int index) {
      int[] state = this.objectStates[group][index];
      this.levelGraphics.drawImage(this.bakedImages[group][index], state[0], state[1], Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Clears only the state column and erases every lamp; the other columns are left for the next
    * activation to overwrite.
    */
   private void resetAllObjectStates() {
      for(int i = 0; i < this.objectStates.length; ++i) {
         for(int j = 0; j < this.objectStates[i].length; ++j) {
            this.objectStates[i][j][3] = 0;
            this.drawBakedObject(i, j);
         }
      }

   }

   /**
    * Rotates the state columns 3-6 of one group by one position with wrap-around. Direction 0
    * moves each state to the previous index and the first to the last, so [1, 0, 0] becomes [0, 0,
    * 1]; any other direction rotates the opposite way. Steady lamps are redrawn at their new
    * positions, while blinking ones are redrawn by updateObjects at their next lit or unlit
    * change.
    */
   private void rotateObjectGroup(int group, int direction) {
      int[] buffer = new int[4];
      int j;
      if(direction == 0) {
         System.arraycopy(this.objectStates[group][0], 3, buffer, 0, 4);

         for(j = 0; j < this.objectStates[group].length - 1; ++j) {
            System.arraycopy(this.objectStates[group][j + 1], 3, this.objectStates[group][j], 3, 4);
         }

         System.arraycopy(buffer, 0, this.objectStates[group][this.objectStates[group].length - 1], 3, 4);
      } else {
         System.arraycopy(this.objectStates[group][this.objectStates[group].length - 1], 3, buffer, 0, 4);

         for(j = this.objectStates[group].length - 1; j > 0; --j) {
            System.arraycopy(this.objectStates[group][j - 1], 3, this.objectStates[group][j], 3, 4);
         }

         System.arraycopy(buffer, 0, this.objectStates[group][0], 3, 4);
      }

      for(j = 0; j < this.objectStates[group].length; ++j) {
         if(this.objectStates[group][j][3] == 0) {
            this.drawBakedObject(group, j);
         } else if(this.objectStates[group][j][3] == 1) {
            this.drawObject(group, j);
         }
      }

   }

   /**
    * A period of 1 keeps the lamp steadily lit, since updateObjects animates only periods above 1;
    * the blink count of 2^24 is never consumed then.
    */
   private void activateObject(int group, int index) {
      this.animateObject(group, index, 1, 0, 1, 16777216);
   }

   /**
    * Sets a lamp's blink period, starting phase, lit length (lit while phase < litLength) and the
    * number of whole periods before it turns itself off, and draws its current look. Example:
    * period 8, lit 4, 60 blinks flashes on for 4 ticks of every 8 and goes out after 480 ticks, 16
    * s at 30 ticks per second.
    */
   private void animateObject(int group, int index, int period, int phase, int litLength, int blinks) {
      int[] state = this.objectStates[group][index];
      state[3] = period;
      state[4] = phase;
      state[5] = litLength;
      state[6] = blinks;
      if(phase < litLength) {
         this.drawObject(group, index);
      } else {
         this.drawBakedObject(group, index);
      }

   }

   private void deactivateObject(int group, int index) {
      this.objectStates[group][index][3] = 0;
      this.drawBakedObject(group, index);
   }

   /**
    * Advances every blinking lamp by the frame's ticks. One call can wrap several periods, each
    * using up one blink; a lamp whose count reaches zero goes out. Otherwise it is redrawn only
    * when it crosses between lit and unlit, so the level image is not repainted every tick.
    */
   private void updateObjects(int elapsed) {
      for(int j = 0; j < this.objectStates.length; ++j) {
         for(int i = 0; i < this.objectStates[j].length; ++i) {
            int[] state = this.objectStates[j][i];
            if(state[3] > 1) {
               boolean wasBefore = state[4] < state[5];
               state[4] += elapsed;

               while(state[4] >= state[3]) {
                  state[4] -= state[3];
                  --state[6];
               }

               if(state[6] <= 0) {
                  this.deactivateObject(j, i);
               } else {
                  boolean isBefore = state[4] < state[5];
                  if(wasBefore && !isBefore) {
                     this.drawBakedObject(j, i);
                  } else if(isBefore && !wasBefore) {
                     this.drawObject(j, i);
                  }
               }
            }
         }
      }

   }

   /**
    * Takes the previous and current ball positions in fixed point and scales each target segment
    * to match. It stops at the first segment crossed, so at most one target counts per physics
    * step, and none while tilted.
    */
   private boolean crossesTargetLine(int x1, int y1, int x2, int y2) {
      if(tilted) {
         return false;
      } else {
         boolean hit = false;

         for(int i = 0; i < this.targetLines.length && !hit; ++i) {
            for(int j = 0; j < this.targetLines[i].length && !hit; ++j) {
               if(segmentsCross(x1, y1, x2, y2, this.targetLines[i][j][0] << 10, this.targetLines[i][j][1] << 10, this.targetLines[i][j][2] << 10, this.targetLines[i][j][3] << 10)) {
                  this.hitTarget(i, j);
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Handles one registered target crossing: group is the index into targetLines, and each case
    * updates whatever lamp groups, points and modes belong to that target. Sound candidates are
    * collected in topSound, keeping the one with the highest priority, and at most one sound is
    * played at the end.
    */
   public void hitTarget(int group, int index) {
      int topSound = -1;
      int j;
      int step;
      switch(group) {
      case 0:
         // A hit through top lane 1 while the extra-ball lamp blinks collects an extra life and
         // lights that lamp steadily.
         if(index == 1 && this.objectStates[10][0][3] > 1) {
            this.activateObject(10, 0);
            this.queueMessage(extraBallMessage);
            if(topSound < 0 || soundPriorities[topSound] < soundPriorities[33]) {
               topSound = 33;
            }

            ++this.lives;
            logEvent(17);
         }

         // A hit through top lane 2 while lamp 19 blinks turns it off and lights the first unlit
         // ball saver in group 9.
         if(index == 2 && this.objectStates[19][0][3] > 1) {
            this.deactivateObject(19, 0);
            this.queueMessage(ballSaverLitMessage);
            if(topSound < 0 || soundPriorities[topSound] < soundPriorities[33]) {
               topSound = 33;
            }

            for(j = 0; j < this.objectStates[9].length; ++j) {
               if(this.objectStates[9][j][3] == 0) {
                  this.activateObject(9, j);
                  break;
               }
            }

            logEvent(17);
         }

         // An unlit lane lights for 500 points; once all three are lit they reset for 2000 more,
         // and the next unlit bonus multiplier lamp in group 11 lights. With all multipliers
         // already lit, the extra-ball lamp starts blinking instead.
         if(this.objectStates[0][index][3] == 0) {
            this.activateObject(0, index);
            this.addPoints(500);

            for(j = 0; j < this.objectStates[0].length && this.objectStates[0][j][3] != 0; ++j) {
               ;
            }

            if(j == this.objectStates[0].length) {
               this.addPoints(2000);
               logEvent(16);

               for(j = 0; j < this.objectStates[0].length; ++j) {
                  this.deactivateObject(0, j);
               }

               for(j = 0; j < this.objectStates[11].length && this.objectStates[11][j][3] != 0; ++j) {
                  ;
               }

               if(j < this.objectStates[11].length) {
                  this.activateObject(11, j);
                  if(topSound < 0 || soundPriorities[topSound] < soundPriorities[20]) {
                     topSound = 20;
                  }

                  // The j-th multiplier lamp stands for 2 * (j + 1), matching the way countBonus
                  // adds 2 per lit lamp.
                  this.queueMessage(formatText(multiplierText, new StringBuffer().append(2 * (j + 1)).toString()));
               } else if(this.objectStates[10][0][3] == 0) {
                  this.animateObject(10, 0, 8, 0, 4, 16777216);
                  if(topSound < 0 || soundPriorities[topSound] < soundPriorities[23]) {
                     topSound = 23;
                  }

                  this.queueMessage(extraBallLitMessage);
               }
            } else if(topSound < 0 || soundPriorities[topSound] < soundPriorities[19]) {
               topSound = 19;
            }
         }
         break;
      case 1:
         // Tests for not steadily lit rather than off, so targets still blinking from a frenzy can
         // be hit and relit.
         if(this.objectStates[1][index][3] != 1) {
            this.activateObject(1, index);
            this.addPoints(200);

            for(j = 0; j < this.objectStates[1].length && this.objectStates[1][j][3] == 1; ++j) {
               ;
            }

            // All five lit: 5000 points and 900 ticks of bumper frenzy, starting at level 1 or
            // raising a running frenzy's level. The five targets blink as a chase with phases 0,
            // 6, 2, 4, 8 in a 10-tick period, and the step of 900 / 10 = 90 periods ends the
            // blinking together with the timer; the bumpers blink in group 18 for the same 900
            // ticks.
            if(j == this.objectStates[1].length) {
               this.addPoints(5000);
               if(this.bumperTimer >= 0) {
                  if(this.bumperLevel < 6) {
                     ++this.bumperLevel;
                  }

                  this.queueMessage(formatText(bumperLevelMessage, new StringBuffer().append(this.bumperLevel).toString()));
                  this.queueMessage(bumperLevelHint);
               } else {
                  this.queueMessage(bumperFrenzyMessage);
                  this.queueMessage(bumperFrenzyHint);
                  this.bumperLevel = 1;
               }

               if(topSound < 0 || soundPriorities[topSound] < soundPriorities[30]) {
                  topSound = 30;
               }

               this.bumperTimer = 900;
               step = this.bumperTimer / 10;
               this.animateObject(1, 0, 10, 0, 2, step);
               this.animateObject(1, 1, 10, 6, 2, step);
               this.animateObject(1, 2, 10, 2, 2, step);
               this.animateObject(1, 3, 10, 4, 2, step);
               this.animateObject(1, 4, 10, 8, 2, step);
               this.animateObject(18, 0, 4, 0, 2, this.bumperTimer / 4);
               this.animateObject(18, 1, 6, 0, 3, this.bumperTimer / 6);
               this.animateObject(18, 2, 5, 0, 2, this.bumperTimer / 5);
               logEvent(59);
            } else {
               logEvent(28);
               if(topSound < 0 || soundPriorities[topSound] < soundPriorities[8]) {
                  topSound = 8;
               }
            }
         }
         break;
      case 2:
         this.addPoints(300);
         logEvent(47);

         // Lights the first unlit of the six loop lamps and reports its number; the first five
         // lamps have their own sounds 14 to 18.
         for(j = 0; j < this.objectStates[2].length; ++j) {
            if(this.objectStates[2][j][3] == 0) {
               if(j < 5 && (topSound < 0 || soundPriorities[topSound] < soundPriorities[14 + j])) {
                  topSound = 14 + j;
               }

               this.activateObject(2, j);
               this.queueMessage(formatText(loopMessage, new StringBuffer().append(j + 1).toString()));
               break;
            }
         }

         // Lighting the last target also completes the row.
         if(j >= this.objectStates[2].length - 1) {
            // Reached when the sixth lamp was just lit (j is 5) or all six were already lit (j is
            // 6): the row flashes six times as a chase, gives 5000 points and starts the
            // ball-saver lamp 19 blinking until it is collected.
            this.animateObject(2, 0, 12, 0, 2, 6);
            this.animateObject(2, 1, 12, 10, 2, 6);
            this.animateObject(2, 2, 12, 8, 2, 6);
            this.animateObject(2, 3, 12, 6, 2, 6);
            this.animateObject(2, 4, 12, 4, 2, 6);
            this.animateObject(2, 5, 12, 2, 2, 6);
            if(topSound < 0 || soundPriorities[topSound] < soundPriorities[23]) {
               topSound = 23;
            }

            this.addPoints(5000);
            this.queueMessage(ballSaverLampMessage);
            if(0 < this.objectStates[9].length) {
               this.animateObject(19, 0, 8, 0, 4, 16777216);
            }
         }
         break;
      case 3:
         this.addPoints(500);
         logEvent(51);
         // Starts the left inlane lamp blinking if it is off; a later crossing of target group 12
         // turns it into 1000 bonus.
         if(this.objectStates[17][0][3] == 0) {
            this.animateObject(17, 0, 6, 0, 3, 16777216);
            this.queueMessage(leftInlaneMessage);
         }

         // Walks group 3 from index 0 and stops at the first off lamp. The first blinking lamp met
         // becomes lit, and if the last lamps of groups 4 and 5 are also lit the top-lane lamp in
         // group 6 starts blinking.
         for(j = 0; j < this.objectStates[3].length && this.objectStates[3][j][3] != 0; ++j) {
            if(this.objectStates[3][j][3] > 1) {
               this.activateObject(3, j);
               this.queueMessage(lampLitMessage);
               if(this.objectStates[4][this.objectStates[4].length - 1][3] == 1 && this.objectStates[5][this.objectStates[5].length - 1][3] == 1) {
                  this.queueMessage(topLaneLitMessage);
                  this.animateObject(6, 0, 6, 0, 3, 16777216);
                  if(topSound < 0 || soundPriorities[topSound] < soundPriorities[21]) {
                     topSound = 21;
                  }
               } else {
                  this.queueMessage(otherLampsMessage);
                  if(topSound < 0 || soundPriorities[topSound] < soundPriorities[10]) {
                     topSound = 10;
                  }
               }
               break;
            }
         }

         // j equals the group size only when every lamp was already lit, which pays 2000 points
         // and 300 bonus.
         if(j == this.objectStates[3].length) {
            this.addPoints(2000);
            this.addPendingPoints(300);
            if(topSound < 0 || soundPriorities[topSound] < soundPriorities[12]) {
               topSound = 12;
            }
         } else if(topSound < 0 || soundPriorities[topSound] < soundPriorities[11]) {
            topSound = 11;
         }
         break;
      case 4:
         logEvent(49);
         // Within the 256-tick combo window the message shows the old count, the count then rises
         // and pays count * 1000: the second quick hit pays 2000, the third 3000.
         if(this.elapsedTicks - this.lastComboTick < 256) {
            this.queueMessage(formatText(comboMessage, new StringBuffer().append(this.comboCount).toString()));
            this.addPoints(++this.comboCount * 1000);

            for(j = 0; j < this.objectStates[8].length; ++j) {
               if(this.objectStates[8][j][3] != 1) {
                  // A period of 1 makes this lamp steadily lit; the final 900 is then unused as a
                  // blink count.
                  this.animateObject(8, j, 1, 0, 1, 900);
                  break;
               }
            }

            // Only when every group 8 lamp is steadily lit does the jackpot timer start or, if
            // running, the jackpot level rise; the lamps then chase for 900 / 10 = 90 periods.
            if(j == this.objectStates[8].length) {
               if(this.jackpotTimer >= 0) {
                  if(this.jackpotLevel < 3) {
                     ++this.jackpotLevel;
                  }

                  this.queueMessage(formatText(jackpotLevelMessage, new StringBuffer().append(this.jackpotLevel).toString()));
                  this.queueMessage(jackpotLevelHint);
               } else {
                  this.queueMessage(jackpotTimeMessage);
                  this.queueMessage(jackpotTimeHint);
                  this.jackpotLevel = 1;
               }

               this.jackpotTimer = 900;
               step = this.jackpotTimer / 10;
               this.animateObject(8, 0, 10, 0, 2, step);
               this.animateObject(8, 1, 10, 6, 2, step);
               this.animateObject(8, 2, 10, 2, 2, step);
               this.animateObject(8, 3, 10, 4, 2, step);
               this.animateObject(8, 4, 10, 8, 2, step);
               logEvent(3);
               if(topSound < 0 || soundPriorities[topSound] < soundPriorities[31]) {
                  topSound = 31;
               }
            } else if(topSound < 0 || soundPriorities[topSound] < soundPriorities[13]) {
               topSound = 13;
            }
         } else {
            this.comboCount = 1;
         }

         // Stored on every hit, so the window is always measured from the previous top-lane hit of
         // group 4 or 5.
         this.lastComboTick = this.elapsedTicks;

         for(j = 0; j < this.objectStates[4].length && this.objectStates[4][j][3] != 0; ++j) {
            if(this.objectStates[4][j][3] > 1) {
               this.activateObject(4, j);
               this.queueMessage(lampLitMessage);
               if(this.objectStates[3][this.objectStates[3].length - 1][3] == 1 && this.objectStates[5][this.objectStates[5].length - 1][3] == 1) {
                  this.queueMessage(topLaneLitMessage);
                  this.animateObject(6, 0, 6, 0, 3, 16777216);
                  if(topSound < 0 || soundPriorities[topSound] < soundPriorities[21]) {
                     topSound = 21;
                  }
               } else {
                  this.queueMessage(otherLampsMessage);
                  if(topSound < 0 || soundPriorities[topSound] < soundPriorities[10]) {
                     topSound = 10;
                  }
               }
               break;
            }
         }

         // Pays 500 more for each lit lamp passed: stopping at j = 2 gives 1500, and a fully lit
         // group gives 500 + 3 * 500 = 2000 plus 300 bonus.
         this.addPoints(500 + j * 500);
         if(j == this.objectStates[4].length) {
            this.addPendingPoints(300);
            if(topSound < 0 || soundPriorities[topSound] < soundPriorities[12]) {
               topSound = 12;
            }
         } else if(topSound < 0 || soundPriorities[topSound] < soundPriorities[11]) {
            topSound = 11;
         }
         break;
      case 5:
         logEvent(46);
         if(this.elapsedTicks - this.lastComboTick < 256) {
            this.queueMessage(formatText(comboMessage, new StringBuffer().append(this.comboCount).toString()));
            this.addPoints(++this.comboCount * 1000);

            for(j = 0; j < this.objectStates[8].length; ++j) {
               if(this.objectStates[8][j][3] != 1) {
                  // Unlike group 4, the next group 8 lamp is lit here with activateObject, and
                  // completion is checked by a separate pass over the group.
                  this.activateObject(8, j);
                  break;
               }
            }

            for(j = 0; j < this.objectStates[8].length && this.objectStates[8][j][3] == 1; ++j) {
               ;
            }

            if(j == this.objectStates[8].length) {
               if(this.jackpotTimer >= 0) {
                  if(this.jackpotLevel < 3) {
                     ++this.jackpotLevel;
                  }

                  this.queueMessage(formatText(jackpotLevelMessage, new StringBuffer().append(this.jackpotLevel).toString()));
                  this.queueMessage(jackpotLevelHint);
               } else {
                  this.queueMessage(jackpotTimeMessage);
                  this.queueMessage(jackpotTimeHint);
                  this.jackpotLevel = 1;
               }

               // This path starts or restarts the jackpot timer at 1800 ticks, 60 s at 30 ticks
               // per second, with a chase of 180 periods.
               this.jackpotTimer = 1800;
               step = this.jackpotTimer / 10;
               this.animateObject(8, 0, 10, 0, 2, step);
               this.animateObject(8, 1, 10, 6, 2, step);
               this.animateObject(8, 2, 10, 2, 2, step);
               this.animateObject(8, 3, 10, 4, 2, step);
               this.animateObject(8, 4, 10, 8, 2, step);
               logEvent(3);
               if(topSound < 0 || soundPriorities[topSound] < soundPriorities[31]) {
                  topSound = 31;
               }
            } else if(topSound < 0 || soundPriorities[topSound] < soundPriorities[13]) {
               topSound = 13;
            }
         } else {
            this.comboCount = 1;
         }

         this.lastComboTick = this.elapsedTicks;

         for(j = 0; j < this.objectStates[5].length && this.objectStates[5][j][3] != 0; ++j) {
            if(this.objectStates[5][j][3] > 1) {
               this.activateObject(5, j);
               this.queueMessage(lampLitMessage);
               if(this.objectStates[4][this.objectStates[4].length - 1][3] == 1 && this.objectStates[3][this.objectStates[3].length - 1][3] == 1) {
                  this.queueMessage(topLaneLitMessage);
                  this.animateObject(6, 0, 6, 0, 3, 16777216);
                  if(topSound < 0 || soundPriorities[topSound] < soundPriorities[21]) {
                     topSound = 21;
                  }
               } else {
                  this.queueMessage(otherLampsMessage);
                  if(topSound < 0 || soundPriorities[topSound] < soundPriorities[10]) {
                     topSound = 10;
                  }
               }
               break;
            }
         }

         this.addPoints(500 + j * 500);
         if(j == this.objectStates[5].length) {
            this.addPendingPoints(300);
            if(topSound < 0 || soundPriorities[topSound] < soundPriorities[12]) {
               topSound = 12;
            }
         } else if(topSound < 0 || soundPriorities[topSound] < soundPriorities[11]) {
            topSound = 11;
         }
         break;
      case 6:
         logEvent(50);
         // Starts the right inlane lamp blinking if it is off; target group 12 collects it.
         if(this.objectStates[17][1][3] == 0) {
            this.animateObject(17, 1, 6, 0, 3, 16777216);
            this.queueMessage(rightInlaneMessage);
         }

         // With the jackpot lamp on, the jackpot is collected and the lane lamp groups 3 to 6 are
         // reset.
         if(this.objectStates[12][0][3] > 0) {
            this.queueMessage(jackpotMessage);
            this.queueMessage(formatText(jackpotLabel, new StringBuffer().append(this.jackpot).toString()));
            this.queueMessage(formatText(jackpotLabel, new StringBuffer().append(this.jackpot).toString()));
            // The timer is cleared before addPoints so the jackpot lands in score instead of being
            // multiplied back into jackpot.
            this.jackpotTimer = -1;
            this.addPoints(this.jackpot);
            this.jackpot = 0;
            if(topSound < 0 || soundPriorities[topSound] < soundPriorities[34]) {
               topSound = 34;
            }

            logEvent(4);
            this.deactivateObject(12, 0);

            for(j = 0; j < this.objectStates[4].length; ++j) {
               this.deactivateObject(4, j);
            }

            for(j = 0; j < this.objectStates[5].length; ++j) {
               this.deactivateObject(5, j);
            }

            for(j = 0; j < this.objectStates[3].length; ++j) {
               this.deactivateObject(3, j);
            }

            for(j = 0; j < this.objectStates[6].length; ++j) {
               this.deactivateObject(6, j);
            }
         }

         // Steps through group 6 like a ladder: the first blinking lamp becomes lit and the next
         // one starts blinking, or, at the last lamp, the jackpot lamp 12 starts blinking. The
         // walk stops at the first off lamp, and the message counts down 3 - j hits.
         for(j = 0; j < this.objectStates[6].length; ++j) {
            if(this.objectStates[6][j][3] > 1) {
               this.activateObject(6, j);
               this.queueMessage(formatText(jackpotHitsLeftMessage, new StringBuffer().append(3 - j).toString()));
               if(j == this.objectStates[6].length - 1) {
                  this.animateObject(12, 0, 6, 0, 3, 16777216);
                  logEvent(6);
                  if(topSound < 0 || soundPriorities[topSound] < soundPriorities[32]) {
                     topSound = 32;
                  }
               } else {
                  this.activateObject(6, j);
                  this.animateObject(6, j + 1, 6, 0, 3, 16777216);
                  logEvent(6);
                  if(topSound < 0 || soundPriorities[topSound] < soundPriorities[22]) {
                     topSound = 22;
                  }
               }
               break;
            }

            if(this.objectStates[6][j][3] == 0) {
               break;
            }
         }

         // j is where the walk stopped, so the payout grows with progress up the ladder: j = 1
         // gives 1000.
         this.addPoints(500 + j * 500);
         if(this.objectStates[6][0][3] == 0 && (topSound < 0 || soundPriorities[topSound] < soundPriorities[11])) {
            topSound = 11;
         }
         break;
      case 7:
         // Three targets light one at a time for 200 each; when all are lit they reset and the
         // special lamp 16 starts blinking, collected later by target group 13 for 10000.
         if(this.objectStates[7][index][3] == 0) {
            logEvent(34);
            this.activateObject(7, index);
            this.addPoints(200);

            for(j = 0; j < this.objectStates[7].length && this.objectStates[7][j][3] != 0; ++j) {
               ;
            }

            if(j == this.objectStates[7].length) {
               for(j = 0; j < this.objectStates[7].length; ++j) {
                  this.deactivateObject(7, j);
               }

               this.animateObject(16, 0, 6, 0, 3, 16777216);
               this.queueMessage(specialLitMessage);
               if(topSound < 0 || soundPriorities[topSound] < soundPriorities[24]) {
                  topSound = 24;
               }
            } else if(topSound < 0 || soundPriorities[topSound] < soundPriorities[8]) {
               topSound = 8;
            }
         }
         break;
      case 8:
         // Completing group 15 resets it and starts the first off lamp of group 4 blinking, which
         // a later top-lane hit on group 4 turns into a lit lamp.
         if(this.objectStates[15][index][3] == 0) {
            this.activateObject(15, index);
            logEvent(26);
            this.addPoints(200);

            for(j = 0; j < this.objectStates[15].length && this.objectStates[15][j][3] != 0; ++j) {
               ;
            }

            if(j == this.objectStates[15].length) {
               for(j = 0; j < this.objectStates[15].length; ++j) {
                  this.deactivateObject(15, j);
               }

               for(j = 0; j < this.objectStates[4].length; ++j) {
                  if(this.objectStates[4][j][3] == 0) {
                     this.queueMessage(lampReadyMessage);
                     this.animateObject(4, j, 8, 0, 4, 16777216);
                     break;
                  }
               }

               if(topSound < 0 || soundPriorities[topSound] < soundPriorities[9]) {
                  topSound = 9;
               }
            } else if(topSound < 0 || soundPriorities[topSound] < soundPriorities[8]) {
               topSound = 8;
            }
         }
         break;
      case 9:
         // Same pattern as group 15, but completing group 14 readies the next lamp of group 5.
         if(this.objectStates[14][index][3] == 0) {
            this.activateObject(14, index);
            logEvent(23);
            this.addPoints(200);

            for(j = 0; j < this.objectStates[14].length && this.objectStates[14][j][3] != 0; ++j) {
               ;
            }

            if(j == this.objectStates[14].length) {
               for(j = 0; j < this.objectStates[14].length; ++j) {
                  this.deactivateObject(14, j);
               }

               for(j = 0; j < this.objectStates[5].length; ++j) {
                  if(this.objectStates[5][j][3] == 0) {
                     this.queueMessage(lampReadyMessage);
                     this.animateObject(5, j, 8, 0, 4, 16777216);
                     break;
                  }
               }

               if(topSound < 0 || soundPriorities[topSound] < soundPriorities[9]) {
                  topSound = 9;
               }
            } else if(topSound < 0 || soundPriorities[topSound] < soundPriorities[8]) {
               topSound = 8;
            }
         }
         break;
      case 10:
         // Same pattern again: completing group 13 readies the next lamp of group 3.
         if(this.objectStates[13][index][3] == 0) {
            this.activateObject(13, index);
            logEvent(30);
            this.addPoints(200);

            for(j = 0; j < this.objectStates[13].length && this.objectStates[13][j][3] != 0; ++j) {
               ;
            }

            if(j == this.objectStates[13].length) {
               for(j = 0; j < this.objectStates[13].length; ++j) {
                  this.deactivateObject(13, j);
               }

               for(j = 0; j < this.objectStates[3].length; ++j) {
                  if(this.objectStates[3][j][3] == 0) {
                     this.queueMessage(lampReadyMessage);
                     this.animateObject(3, j, 8, 0, 4, 16777216);
                     break;
                  }
               }

               if(topSound < 0 || soundPriorities[topSound] < soundPriorities[9]) {
                  topSound = 9;
               }
            } else if(topSound < 0 || soundPriorities[topSound] < soundPriorities[8]) {
               topSound = 8;
            }
         }
         break;
      // Resets the loop lamps and ends a running bumper frenzy early, turning off the bumper
      // blinks and any still-blinking group 1 targets.
      case 11:
         for(j = 0; j < this.objectStates[2].length; ++j) {
            this.deactivateObject(2, j);
         }

         if(this.bumperTimer >= 0) {
            this.bumperTimer = -1;
            // Sound 30 is the frenzy sound; clearing the playing index drops its priority hold so
            // later effects can start.
            if(this.audioManager.currentSoundIndex == 30) {
               this.audioManager.currentSoundIndex = -1;
            }

            this.queueMessage(bumperFrenzyOverMessage);
            this.deactivateObject(18, 0);
            this.deactivateObject(18, 1);
            this.deactivateObject(18, 2);

            for(j = 0; j < this.objectStates[1].length; ++j) {
               if(this.objectStates[1][j][3] > 1) {
                  this.deactivateObject(1, j);
               }
            }
         }

         if(topSound < 0 || soundPriorities[topSound] < soundPriorities[28]) {
            topSound = 28;
         }
         break;
      case 12:
         // Collects the inlane lamp index (0 left, 1 right) as 1000 bonus only when it was lit.
         if(this.objectStates[17][index][3] > 0) {
            this.deactivateObject(17, index);
            this.addPendingPoints(1000);
            if(topSound < 0 || soundPriorities[topSound] < soundPriorities[20]) {
               topSound = 20;
            }
         }
         break;
      case 13:
         if(this.objectStates[16][0][3] > 0) {
            this.deactivateObject(16, 0);
            this.queueMessage(specialMessage);
            if(topSound < 0 || soundPriorities[topSound] < soundPriorities[25]) {
               topSound = 25;
            }

            this.addPoints(10000);
         }
      }

      // topSound stays -1 when nothing worth a sound happened, such as an already lit top lane
      // being crossed again.
      if(topSound >= 0) {
         this.playSound(topSound);
      }

   }

   /**
    * Tests whether the ball step from A to B crosses segment C to D. It first rejects by x and y
    * extents, handling either direction of each segment, and then by sides: A must be on or behind
    * CD (c3 <= 0) and B strictly past it (c4 > 0), so only one direction of travel counts. Finally
    * C and D must lie on opposite sides of AB, or one of them on it.
    */
   private static boolean segmentsCross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
      int lhsx = bx - ax;
      int rhsx = dx - cx;
      if(lhsx >= 0) {
         if(rhsx >= 0) {
            if(dx < ax || cx > bx) {
               return false;
            }
         } else if(cx < ax || dx > bx) {
            return false;
         }
      } else if(rhsx >= 0) {
         if(dx < bx || cx > ax) {
            return false;
         }
      } else if(cx < bx || dx > ax) {
         return false;
      }

      int lhsy = by - ay;
      int rhsy = dy - cy;
      if(lhsy >= 0) {
         if(rhsy >= 0) {
            if(dy < ay || cy > by) {
               return false;
            }
         } else if(cy < ay || dy > by) {
            return false;
         }
      } else if(rhsy >= 0) {
         if(dy < by || cy > ay) {
            return false;
         }
      } else if(cy < by || dy > ay) {
         return false;
      }

      int c1 = crossProduct(ax, ay, bx, by, cx, cy);
      int c2 = crossProduct(ax, ay, bx, by, dx, dy);
      int c3 = crossProduct(cx, cy, dx, dy, ax, ay);
      int c4 = crossProduct(cx, cy, dx, dy, bx, by);
      if(c3 <= 0 && c4 > 0) {
         // Returns false only when c1 and c2 are both non-zero with the same sign, that is when C
         // and D lie strictly on one side of the ball's path.
         if((c1 <= 0 || c2 >= 0) && (c1 >= 0 || c2 <= 0) && c1 != 0 && c2 != 0) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   private static int crossProduct(int ax, int ay, int bx, int by, int p0x, int p0y) {
      // Sign of the cross product of (a - p) and (b - p) tells which side of line a-b the point p
      // lies on. Products are taken in long because fixed-point table coordinates reach about 314
      // * 1024, whose products exceed int, and the >> 10 returns the result to a single
      // fixed-point scale.
      return (int)((long)(p0x - ax) * (long)(p0y - by) - (long)(p0x - bx) * (long)(p0y - ay) >> 10);
   }

   /**
    * Must run exactly once, before any collision test: it adds each flipper's pose offset to
    * points 0-3 (the triangle and the box origin, while point 4 stays a size) and then shifts all
    * five points into 10-bit fixed point. A second call would offset and scale the shapes again.
    */
   private void initFlipperPolygons() {
      int flipper;
      for(flipper = 0; flipper < 4; ++flipper) {
         for(int pose = 0; pose < 2; ++pose) {
            for(int i = 0; i < 4; ++i) {
               for(int j = 0; j < 2; ++j) {
                  // Polygons are indexed [pose][flipper] while offsets are [flipper][pose], hence
                  // the swapped indices.
                  this.flipperPolygons[pose][flipper][i][j] += flipperOffsets[flipper][pose][j];
               }
            }
         }
      }

      // Convert to 10-bit fixed point.
      for(flipper = 0; flipper < 4; ++flipper) {
         // Point 4 is scaled here too, so the box size is in the same units as the coordinates
         // insideShape receives.
         for(int pose = 0; pose < 2; ++pose) {
            for(int i = 0; i < 5; ++i) {
               for(int k = 0; k < 2; ++k) {
                  this.flipperPolygons[pose][flipper][i][k] <<= 10;
               }
            }
         }
      }

   }

   private void loadLevelData() {
      this.collisionMap = readResource("/i2.b");
      Image table = loadImage("/t.png");
      // The table is copied into a mutable image so lamps can be drawn into it; a loaded resource
      // image cannot be drawn on.
      this.levelImage = Image.createImage(172, 314);
      this.levelGraphics = this.levelImage.getGraphics();
      this.levelGraphics.drawImage(table, 0, 0, Graphics.TOP | Graphics.LEFT);
      this.ballImage = loadImage("/ball.png");
      this.bumperImage = loadImage("/bumper.png");
      this.railImages = new Image[]{loadImage("/r0.png"), loadImage("/r1.png"), loadImage("/r2.png")};
      Image[] flippers = new Image[]{loadImage("/f00.png"), loadImage("/f01.png"), loadImage("/f10.png"), loadImage("/f11.png")};
      // Flippers 0 and 2 share the left-hand images and 1 and 3 the right-hand ones; the second
      // index is the pose.
      this.flipperImages = new Image[][]{{flippers[0], flippers[1]}, {flippers[2], flippers[3]}, {flippers[0], flippers[1]}, {flippers[2], flippers[3]}};
      this.flipperMasks = new byte[4][2][];

      for(int flipper = 0; flipper < 4; ++flipper) {
         for(int pose = 0; pose < 2; ++pose) {
            // Mask resource names are /p, flipper number, pose number and .m, for example /p10.m
            // for flipper 1 in pose 0.
            this.flipperMasks[flipper][pose] = readResource(new StringBuffer().append("/p").append(flipper).append(pose).append(".m").toString());
         }
      }

   }

   // Copies a 28x19 flipper mask into the collision map.
   private void drawFlipperMask(int flipper, int pose) {
      // Swapping a flipper's mask is what makes the raised or lowered blade solid for movePhysics;
      // the offsets must keep all 19 rows of 28 bytes inside the 172-wide map, since arraycopy
      // throws otherwise.
      int target = this.maskOffsets[flipper][pose][0] + this.maskOffsets[flipper][pose][1] * 172;
      int source = 0;

      for(int row = 0; row < 19; target += 172) {
         System.arraycopy(this.flipperMasks[flipper][pose], source, this.collisionMap, target, 28);
         ++row;
         source += 28;
      }

   }

   /**
    * Same side test as crossProduct without the rescale; a point exactly on the line counts as
    * inside.
    */
   private static boolean isLeftOf(int ax, int ay, int bx, int by, int px, int py) {
      return (long)(px - ax) * (long)(py - by) - (long)(px - bx) * (long)(py - ay) >= 0L;
   }

   // Points 0-2 form a triangle, point 3 is the bounding box origin and point 4 its size.
   private static boolean insideShape(int[][] shape, int x, int y) {
      // The cheap box test runs first; the triangle test needs all three side tests non-negative,
      // so the corners must be ordered in the winding that makes the inside give non-negative
      // values.
      if(y >= shape[3][1] && x >= shape[3][0] && x < shape[3][0] + shape[4][0] && y < shape[3][1] + shape[4][1]) {
         return isLeftOf(shape[0][0], shape[0][1], shape[1][0], shape[1][1], x, y) && isLeftOf(shape[1][0], shape[1][1], shape[2][0], shape[2][1], x, y) && isLeftOf(shape[2][0], shape[2][1], shape[0][0], shape[0][1], x, y);
      } else {
         return false;
      }
   }

   /**
    * On a fresh press it rotates the top lane lamps toward this side, makes both of the side's
    * raised masks solid, and checks the ball, now and one step ahead, against each flipper's
    * resting shape.
    */
   private void swingFlipper(int side) {
      if(!this.flipperDown[side]) {
         this.flipperDown[side] = true;
         this.rotateObjectGroup(0, side);

         for(int i = 0; i < this.flipperIndices[side].length; ++i) {
            int flipper = this.flipperIndices[side][i];
            this.drawFlipperMask(flipper, 1);
            int[][] shape = this.flipperPolygons[0][flipper];
            if(insideShape(shape, this.ballX, this.ballY) || insideShape(shape, this.ballX + this.ballVelX, this.ballY + this.ballVelY)) {
               int dx;
               int dy;
               // dx is how far the ball sits along the blade from corner 0, plus 2 pixels, and dy
               // its height offset; the right side mirrors both so the same formula serves both
               // flippers.
               if(side == 0) {
                  dx = this.ballX - shape[0][0] + 2048;
                  dy = this.ballY - 2048 - shape[0][1];
               } else {
                  dx = shape[0][0] - this.ballX + 2048;
                  dy = shape[0][1] - (this.ballY - 2048);
               }

               // New x velocity is 0.7 of the old one plus 7/16 of dy, and the upward velocity is
               // half of dx, so contact farther out on the blade kicks harder. Example: dx of 20
               // pixels (20480) gives ballVelY -10240, 10 pixels per tick, which movePhysics then
               // caps at 6.
               this.ballVelX = 7 * (this.ballVelX >> 1) / 5 + ((dy << 3) - dy >> 4);
               this.ballVelY = -(dx << 4 >> 5);
               this.ballX += this.ballVelX;
               this.ballY += this.ballVelY;
               // Only the first overlapping flipper of the side kicks the ball on this press.
               break;
            }
         }

      }
   }

   /**
    * Lowers each flipper of the side by restoring its resting mask unless the ball overlaps the
    * raised shape now or one step ahead; in that case releasePending stays set and run() calls
    * this again each frame until the ball is clear.
    */
   private void releaseFlipper(int side) {
      this.flipperDown[side] = false;

      for(int i = 0; i < this.flipperIndices[side].length; ++i) {
         int flipper = this.flipperIndices[side][i];
         int[][] shape = this.flipperPolygons[1][flipper];
         if(!insideShape(shape, this.ballX, this.ballY) && !insideShape(shape, this.ballX + this.ballVelX, this.ballY + this.ballVelY)) {
            this.drawFlipperMask(flipper, 0);
            this.releasePending[flipper] = false;
         } else {
            this.releasePending[flipper] = true;
         }
      }

   }

   /**
    * Advances the ball one tick. It applies gravity and a speed cap, moves the ball, scans a 13x13
    * patch of the collision map around it to update its layer and gather solid cells, fires target
    * crossings, and if enough solid cells overlap the ball's body pushes it back out and changes
    * its velocity by bumper, kicker or plain bounce rules.
    */
   private void movePhysics() {
      // Gravity adds 57/1024 of a pixel per tick to the downward speed each tick.
      this.ballVelY += 57;
      // The box test avoids the square root for most steps; speeds above 6144 (6 pixels per tick)
      // are scaled down to it, keeping direction.
      if(this.ballVelX < -4340 || this.ballVelX > 4340 || this.ballVelY < -4340 || this.ballVelY > 4340) {
         int speed = isqrt(this.ballVelX * this.ballVelX + this.ballVelY * this.ballVelY >> 10);
         if(speed > 6144) {
            this.ballVelX = this.ballVelX * 6144 / speed;
            this.ballVelY = this.ballVelY * 6144 / speed;
         }
      }

      // Kept so the layer update from this scan can be undone when the step ends in a collision.
      int savedLast = this.ballLayer;
      int savedA = this.ballLayerA;
      int savedB = this.ballLayerB;
      this.ballX += this.ballVelX;
      this.ballY += this.ballVelY;
      boolean bumperHit = false;
      boolean targetZone = false;
      boolean kickerHit = false;
      int normalX = 0;
      int normalY = 0;
      int solidCount = 0;
      int edgeCount = 0;
      // Top-left of the 13x13 patch, six pixels left of and above the ball point.
      int left = (this.ballX >> 10) - 6;
      int top = (this.ballY >> 10) - 6;
      int newA = this.ballLayerA;
      int newB = this.ballLayerB;
      int newLast = this.ballLayer;
      int row = 0;
      int py = top + row;
      int rowOffset = py * 172;
      int maskIndex = 0;

      // Scan the 13x13 pixel area around the ball in the collision map.
      while(row < 13) {
         int col = 0;
         int px = left;

         while(col < 13) {
            int pixel;
            // Outside the left, right or top edge counts as 252, which decodes to layer A 7, layer
            // B 7 and kind 0, a wall at every height; below the bottom edge counts as 0, open
            // space, so the ball can fall out and drain.
            if(py >= 0 && px >= 0 && px < 172) {
               if(py >= 314) {
                  pixel = 0;
               } else {
                  pixel = this.collisionMap[rowOffset + px];
                  if(pixel < 0) {
                     pixel += 256;
                  }
               }
            } else {
               pixel = 252;
            }

            // Splits the map byte into its two layers and its surface kind.
            int layerA = pixel >>> 5;
            int layerB = pixel >>> 2 & 7;
            int kind = pixel & 3;
            if((kind & 3) == 3) {
               bumperHit = true;
            }

            if((kind & 3) == 2) {
               targetZone = true;
            }

            if((kind & 3) == 1) {
               kickerHit = true;
            }

            // A cell is solid for the ball only if it rises at least two layers above the height
            // the ball travels on: both layers when the ball's two layers are equal, otherwise the
            // one of layer A or layer B that the ball currently rides.
            if(this.ballLayerA == this.ballLayerB && layerA - this.ballLayerA >= 2 && layerB - this.ballLayerB >= 2 || this.ballLayerA != this.ballLayerB && this.ballLayer == this.ballLayerA && layerA - this.ballLayerA >= 2 || this.ballLayerA != this.ballLayerB && this.ballLayer == this.ballLayerB && layerB - this.ballLayerB >= 2) {
               // Every solid cell adds its table normal, while edgeCount counts only solid cells
               // inside an octagon-shaped inner region of the patch, roughly the ball's body.
               int normal = this.normalTable[maskIndex];
               normalX += (normal >> 16) - 1024;
               normalY += (normal & 0xffff) - 1024;
               ++solidCount;
               if(col > 1 && col < 11 && row > 1 && row <= 11 && row > 4 - col && row < 20 - col && row < col + 8 && row > col - 8) {
                  ++edgeCount;
               }
            }

            // The centre cell decides the next layers; the ball steps onto a layer at most one
            // above its current height, preferring the higher of the two layers.
            if(col == 6 && row == 6) {
               newA = layerA;
               newB = layerB;
               if(layerA > layerB) {
                  if(layerA - this.ballLayer < 2) {
                     newLast = layerA;
                  } else if(layerB - this.ballLayer < 2) {
                     newLast = layerB;
                  }
               } else if(layerB - this.ballLayer < 2) {
                  newLast = layerB;
               } else if(layerA - this.ballLayer < 2) {
                  newLast = layerA;
               }
            }

            ++col;
            ++px;
            ++maskIndex;
         }

         ++row;
         ++py;
         rowOffset += 172;
      }

      this.ballLayerA = newA;
      this.ballLayerB = newB;
      this.ballLayer = newLast;
      // Target lines are tested only when the patch touched a target-zone pixel, and against the
      // step just taken.
      if(targetZone) {
         targetZone = this.crossesTargetLine(this.ballX - this.ballVelX, this.ballY - this.ballVelY, this.ballX, this.ballY);
      }

      // Fewer than four solid cells inside the inner region counts as no contact, so grazing the
      // patch edges does not bounce the ball.
      if(edgeCount < 4) {
         return;
      }

      // Average of the solid cells' normals; solidCount is at least four here because inner cells
      // are a subset of solid cells.
      int avgX = normalX / solidCount;
      int avgY = normalY / solidCount;
      if(avgX == 0 && avgY == 0) {
         return;
      }

      // depth = -(n·v) / |n|² in fixed point, the share of the velocity heading into the surface;
      // a negative value means the ball is already moving away, so nothing is changed.
      long depth = -((long)(avgX * this.ballVelX + avgY * this.ballVelY) << 10) / (avgX * avgX + avgY * avgY);
      if(depth < 0L) {
         return;
      }

      // Moves the ball back out along the normal by the amount it moved into the surface during
      // this step.
      int pushX = (int)(depth * avgX >> 10);
      int pushY = (int)(depth * avgY >> 10);
      this.ballX += pushX;
      this.ballY += pushY;
      // Bumper kicks apply only on the floor layer or beneath layer B, so a ball passing above on
      // a ramp is not kicked.
      if(!this.tilted && bumperHit && (savedLast == 0 || savedLast < savedB)) {
         this.playSound(this.bumperTimer >= 0 ? 7 : 6);
         int bumper = 0;

         while(bumper < this.bumperPositions.length) {
            // Distance from the ball's next position to the bumper sprite's centre, 9.5 pixels
            // right and 9 down from its corner; a bumper within 11 pixels is the one hit.
            int dx = (this.bumperPositions[bumper][0] << 10) + 9216 + 512 - (this.ballX + this.ballVelX);
            int dy = (this.bumperPositions[bumper][1] << 10) + 9216 - (this.ballY + this.ballVelY);
            if(dx >= 11264 || dx <= -11264 || dy >= 11264 || dy <= -11264 || isqrt(dx * dx + dy * dy >> 10) >= 11264) {
               ++bumper;
               continue;
            }

            // Outside a frenzy the hit bumper flashes once; during a frenzy group 18 already
            // blinks.
            if(this.bumperTimer < 0) {
               this.animateObject(18, bumper, 2, 0, 2, 1);
            }

            try {
               DeviceControl.startVibra(80, 20L);
            } catch (Exception ex) {
               ;
            }

            // 100 bonus per bumper hit, or (bumperLevel + 4) * 100 during a frenzy: 500 at level
            // 1, 1000 at level 6.
            this.addPendingPoints(this.bumperTimer >= 0 ? (this.bumperLevel + 4) * 100 : 100);
            logEvent(29);
            break;
         }

         if(bumper >= this.bumperPositions.length) {
            if(this.ballX <= 88064) {
               try {
                  DeviceControl.startVibra(80, 20L);
               } catch (Exception ex) {
                  ;
               }

               logEvent(30);
            } else {
               try {
                  DeviceControl.startVibra(80, 20L);
               } catch (Exception ex) {
                  ;
               }

               logEvent(31);
            }
         }

         // Adds 13/8 of the push, a rebound slightly stronger than the penetration.
         this.ballVelX += 13 * pushX >> 3;
         this.ballVelY += 13 * pushY >> 3;
         // isqrt returns 0 for inputs below 1024, so a push with a component under one pixel is
         // scaled up until its smaller non-zero component reaches 1024 before it is normalized.
         if(Math.abs(pushX) < 1024 || Math.abs(pushY) < 1024) {
            int min = Math.min(Math.abs(pushX), Math.abs(pushY));
            if(min == 0) {
               min = Math.max(Math.abs(pushX), Math.abs(pushY));
            }

            if(min == 0) {
               min = 1024;
            }

            pushX = (pushX << 10) / min;
            pushY = (pushY << 10) / min;
         }

         // The normalized push adds a fixed 8 pixels per tick (1 << 13) along the normal, the
         // bumper kick.
         int length = isqrt(pushX * pushX + pushY * pushY >> 10);
         if(length >= 1024) {
            this.ballVelX += (pushX << 13) / length;
            this.ballVelY += (pushY << 13) / length;
         }

         // After a collision the layer update from the scan is undone, since the ball was pushed
         // back to the side it came from.
         this.ballLayer = savedLast;
         this.ballLayerA = savedA;
         this.ballLayerB = savedB;
         return;
      }

      // A kicker pixel inside a target zone whose line was also crossed this step gives a smaller
      // fixed kick of 4 pixels per tick (1 << 12) along the normal.
      if(!this.tilted && kickerHit && targetZone) {
         try {
            DeviceControl.startVibra(80, 10L);
         } catch (Exception ex) {
            ;
         }

         this.ballVelX += 13 * pushX >> 3;
         this.ballVelY += 13 * pushY >> 3;
         if(Math.abs(pushX) < 1024 || Math.abs(pushY) < 1024) {
            int min = Math.min(Math.abs(pushX), Math.abs(pushY));
            if(min == 0) {
               min = Math.max(Math.abs(pushX), Math.abs(pushY));
            }

            if(min == 0) {
               min = 1024;
            }

            pushX = (pushX << 10) / min;
            pushY = (pushY << 10) / min;
         }

         int length = isqrt(pushX * pushX + pushY * pushY >> 10);
         if(length >= 1024) {
            this.ballVelX += (pushX << 12) / length;
            this.ballVelY += (pushY << 12) / length;
         }

         this.ballLayer = savedLast;
         this.ballLayerA = savedA;
         this.ballLayerB = savedB;
      } else {
         // Plain wall: factor is how directly the velocity meets the normal, |n·v| / |v|, or 1024
         // when the ball barely moves.
         long along = avgX * this.ballVelX + avgY * this.ballVelY;
         long speed = isqrt(this.ballVelX * this.ballVelX + this.ballVelY * this.ballVelY >> 10);
         long factor = speed >= 1024L ? along / speed : 1024L;
         if(factor < 0L) {
            factor = -factor;
         }

         // The push is scaled by (8 + 5 * factor / 1024) / 8: a head-on hit with a normal of
         // length 1024 returns 13/8 of the push, a glancing one close to 1.
         this.ballVelX = (int)(this.ballVelX + ((8L + (5L * factor >> 10)) * pushX >> 3));
         this.ballVelY = (int)(this.ballVelY + ((8L + (5L * factor >> 10)) * pushY >> 3));
         this.ballLayer = savedLast;
         this.ballLayerA = savedA;
         this.ballLayerB = savedB;
      }
   }

   /**
    * Places the ball at 161.5, 291.5 table pixels and fires it straight up at about 6 pixels per
    * tick.
    */
   private void resetBall() {
      this.ballX = 165376;
      this.ballY = 298496;
      this.ballVelX = 0;
      // The masked value mod 65 lies in 0..64, so after -32 the launch speed varies by up to
      // 32/1024 of a pixel per tick either way.
      this.ballVelY = -6144 + (random.nextInt() & 16777215) % 65 - 32;
      // The launch lane starts on the floor layer.
      this.ballLayerA = this.ballLayerB = this.ballLayer = 0;
   }

   /**
    * Prepares the next ball: clears combo, tilt, bonus and every mode timer, lowers both flippers,
    * and turns off all lamps except groups 3 to 6, which carry over between balls.
    */
   private void startBall() {
      this.resetBall();
      this.comboCount = 0;
      this.lastComboTick = 0;
      this.tilted = false;
      this.pendingPoints = 0;
      this.bumperTimer = -1;
      this.jackpotTimer = -1;
      this.pointsTimer = -1;
      this.jackpotDisplayTimer = -1;
      this.releaseFlipper(0);
      this.releaseFlipper(1);

      for(int group = 0; group < this.objectStates.length; ++group) {
         if(group != 3 && group != 4 && group != 5 && group != 6) {
            for(int index = 0; index < this.objectStates[group].length; ++index) {
               this.deactivateObject(group, index);
            }
         }
      }

   }

   private void nudgeBall(int direction) {
      // No nudge in the first 70 ticks after launch.
      if(this.launchTick + 70 <= this.elapsedTicks) {
         // Push between 400 and 599, about 0.4 to 0.6 of a pixel per tick.
         int force = (random.nextInt() & 16777215) % 200 + 400;
         if(direction == LEFT) {
            this.ballVelX -= force;
         } else if(direction == RIGHT) {
            this.ballVelX += force;
         } else if(direction == UP) {
            this.ballVelY -= force;
         }

         this.nudgeDirection = direction;
         this.shakeTimer = 16;
         // Each nudge adds 40 ticks of tilt pressure that drains at one per tick; see tiltTimer
         // for when it warns and tilts.
         if(this.tiltTimer < 0) {
            this.tiltTimer = 40;
         } else {
            this.tiltTimer += 40;
         }

         if(!this.invincible) {
            int group;
            // Tilt: the priority hold is dropped so sound 5 can play, both flippers are lowered,
            // the saved groups are snapshotted and every lamp goes out until the ball drains.
            if(this.tiltTimer > 80) {
               this.audioManager.currentSoundIndex = -1;
               this.playSound(5);
               this.releaseFlipper(0);
               this.releaseFlipper(1);
               this.savedGroupStates = new int[this.savedGroupIds.length][][];

               for(group = 0; group < this.savedGroupIds.length; ++group) {
                  this.savedGroupStates[group] = new int[this.objectStates[this.savedGroupIds[group]].length][4];

                  for(int index = 0; index < this.objectStates[this.savedGroupIds[group]].length; ++index) {
                     System.arraycopy(this.objectStates[this.savedGroupIds[group]][index], 3, this.savedGroupStates[group][index], 0, 4);
                  }
               }

               for(group = 0; group < this.objectStates.length; ++group) {
                  for(int index = 0; index < this.objectStates[group].length; ++index) {
                     this.deactivateObject(group, index);
                  }
               }

               this.tilted = true;
               logEvent(57);
               this.redrawHud();
            } else if(this.tiltTimer > 60) {
               this.queueMessage(shakeMessage);
               this.playSound(27);
               logEvent(56);
            }
         }
      }

   }

   /**
    * Replaces the first %U in text with arg; text must contain it, since indexOf returns -1
    * otherwise and the substring call throws.
    */
   public static String formatText(String text, String arg) {
      return formatText(text, new String[]{arg});
   }

   /**
    * With several arguments, argument i replaces the first %iU, so %0U, %1U and so on; each must
    * be present. A null array leaves text unchanged.
    */
   public static String formatText(String text, String[] args) {
      if(args != null) {
         if(args.length == 1) {
            String token = "%U";
            int pos = text.indexOf(token);
            text = new StringBuffer().append(text.substring(0, pos)).append(args[0]).append(text.substring(pos + token.length())).toString();
         } else {
            for(int i = 0; i < args.length; ++i) {
               String token = new StringBuffer().append("%").append(i).append("U").toString();
               int pos = text.indexOf(token);
               text = new StringBuffer().append(text.substring(0, pos)).append(args[i]).append(text.substring(pos + token.length())).toString();
            }
         }
      }

      return text;
   }

   /**
    * Code 0 toggles invincibility, 1 adds a life, 2 toggles the launch boost, 3 hits all five
    * group 1 targets through hitTarget (starting a frenzy), and 4 lights all lane lamp groups and
    * starts the jackpot lamp blinking.
    */
   public void applyDebugAction(int code) {
      int i;
      switch(code) {
      case 0:
         this.invincible = !this.invincible;
         break;
      case 1:
         ++this.lives;
         break;
      case 2:
         this.boostEnabled = !this.boostEnabled;
         break;
      case 3:
         for(i = 0; i < 5; ++i) {
            this.hitTarget(1, i);
         }

         return;
      case 4:
         for(i = 0; i < this.objectStates[3].length; ++i) {
            this.activateObject(3, i);
         }

         for(i = 0; i < this.objectStates[4].length; ++i) {
            this.activateObject(4, i);
         }

         for(i = 0; i < this.objectStates[5].length; ++i) {
            this.activateObject(5, i);
         }

         for(i = 0; i < this.objectStates[6].length; ++i) {
            this.activateObject(6, i);
         }

         this.animateObject(12, 0, 6, 0, 3, 16777216);
      }

   }

   /**
    * Picks the HUD font in updateFont and decides in startGame whether to set the lights.
    */
   public boolean usesLargeFont() {
      return false;
   }

   /**
    * Starts in state 250 with the logo screen. initFlipperPolygons must precede any collision
    * test, loadLevelData must precede loadSprites whose baked patches copy the level image, and
    * initAudio precedes playMusic; the game thread itself is started later by startGame.
    */
   public ClubballGame(MIDlet midlet) {
      this.gameState = 250;
      this.score = 0;
      this.lives = 0;
      this.controlsForm = null;
      this.instructionsForm = null;
      this.tutorialScreen = null;
      this.currentDisplayable = null;
      this.highScoreScreen = null;
      this.helpPage = 0;
      this.pausedDuration = 0L;
      this.launchTick = 0;
      this.keyEvents = new int[16][2];
      this.keyCount = 0;
      this.inMenu = true;
      this.midlet = midlet;
      display = Display.getDisplay(midlet);
      this.setFullScreenMode(true);
      this.logoImage = loadImage("/logo.png");
      this.initFlipperPolygons();
      this.loadLevelData();
      this.loadSprites();
      this.initAudio();
      this.createMenu();
      this.redrawHud();
      this.loadHighScores();
      this.playMusic(0);
      this.setScreen(10);
   }

   /**
    * Builds one of three help pages and stores it as currentDisplayable: page 0 a form listing the
    * key names, page 1 a GameScreen drawn from the table, ball and flipper images, page 2 a form
    * of instruction texts.
    */
   private void createHelpPage(int page) {
      switch(page) {
      case 0:
         this.controlsForm = new Form(helpTitle);
         this.currentDisplayable = this.controlsForm;
         this.controlsForm.append(formatText(controlsHelp, new String[]{getKeyName(getKeyCode(GAME_A)), getKeyName(getKeyCode(GAME_B)), getKeyName(getKeyCode(FIRE)), getKeyName(getKeyCode(LEFT)), getKeyName(getKeyCode(RIGHT)), getKeyName(getKeyCode(UP)), getKeyName(getKeyCode(DOWN))}));
         this.controlsForm.addCommand(this.nextCommand);
         this.controlsForm.addCommand(this.backCommand);
         this.controlsForm.setCommandListener(this);
         break;
      case 1:
         this.currentDisplayable = this.tutorialScreen = new GameScreen(this, this.levelImage, this.ballImage, this.flipperImages);
         this.tutorialScreen.bindKey(this.nextCommand, -5);
         this.tutorialScreen.bindKey(this.backCommand, -7);
         this.tutorialScreen.setCommandListener(this);
         break;
      case 2:
         this.currentDisplayable = this.instructionsForm = new Form(helpTitle);
         this.instructionsForm.append(new StringBuffer().append(instructionsTitle).append("\n\n").append(instructionsKeys).append("\n\n").append(instructionsGoal).toString());
         this.instructionsForm.addCommand(this.doneCommand);
         this.instructionsForm.addCommand(this.backCommand);
         this.instructionsForm.setCommandListener(this);
      }

   }

   /**
    * The continue entry is added at index 0 first; showMenu removes or reinserts it depending on
    * whether a game can be resumed.
    */
   private void createMenu() {
      this.mainMenu = new List(menuTitle, List.IMPLICIT);
      this.mainMenu.append(continueMenuItem, null);
      this.mainMenu.append(startMenuItem, null);
      this.mainMenu.append(highScoresMenuItem, null);
      this.mainMenu.append(helpMenuItem, null);
      this.mainMenu.addCommand(this.exitCommand = new Command(exitLabel, Command.EXIT, 2));
      this.backCommand = new Command(backLabel, Command.BACK, 3);
      this.nextCommand = new Command(nextLabel, Command.OK, 0);
      this.doneCommand = new Command(doneLabel, Command.OK, 0);
      this.mainMenu.setCommandListener(this);
   }

   private void setScreen(int screen) {
      this.screen = screen;
      this.screenTicks = 0;
      this.screenStartTime = System.currentTimeMillis();
   }

   /**
    * Restarts the tick clock, so each state counts its ticks from zero; states 130 and 140 compute
    * ticks from frameStartTime directly and depend on this.
    */
   private void setGameState(int state) {
      this.gameState = state;
      this.resetFrameClock();
   }

   /**
    * Stops the game thread and shows the menu. In state 120 the game becomes paused (160); the
    * continue entry is shown when a game is in progress or a save exists. inMenu is set before the
    * switch so the canvas's hideNotify does not call back into here.
    */
   public void showMenu() {
      this.stopGame();
      logEvent(1);
      this.setScreen(1);
      if(this.gameState == 250 && !this.hasSavedGame()) {
         if(this.mainMenu.getString(0).equals(continueMenuItem)) {
            this.mainMenu.delete(0);
         }
      } else {
         if(this.gameState == 120) {
            this.setGameState(160);
         }

         if(!this.mainMenu.getString(0).equals(continueMenuItem)) {
            this.mainMenu.insert(0, continueMenuItem, null);
         }
      }

      this.mainMenu.setSelectedIndex(0, true);
      this.inMenu = true;
      display.setCurrent(this.mainMenu);
   }

   /**
    * Turns pendingPoints into score with a counting display. Each lit group 11 lamp from the first
    * adds 2 to the multiplier; two lamps give 4, so 1500 bonus becomes 6000. The score gets the
    * full amount at once, while the HUD counts up in chunks, flashes the bonus and score, then
    * holds the score for 90 ticks.
    */
   public void countBonus() {
      int multiplier = 0;
      int amountToAdd = 0;

      int chunkSize;
      int i;
      for(i = 0; i < this.objectStates[11].length && this.objectStates[11][i][3] > 0; ++i) {
         multiplier += 2;
      }

      if(multiplier > 1) {
         this.queueMessage(formatText(multiplierText, new StringBuffer().append(multiplier).toString()));
         this.pendingPoints *= multiplier;
      }

      if(multiplier > 1) {
         chunkSize = 100 * multiplier;
      } else {
         chunkSize = 100;
      }

      // The chunk starts at 100 * multiplier (100 with none) and grows by 100 until at most 20
      // chunks remain: 6000 with chunk 400 gives 15 steps of 4 ticks, showing 400, 800 and so on
      // up to 6000.
      for(i = chunkSize; this.pendingPoints / i > 20; i += 100) {
         ;
      }

      for(this.score += this.pendingPoints; this.pendingPoints > 0; this.queueWrappedText(formatText(pointsLabel, new StringBuffer().append(amountToAdd).toString()), 4)) {
         if(this.pendingPoints < i) {
            i = this.pendingPoints;
         }

         amountToAdd += i;
         this.pendingPoints -= i;
      }

      for(i = 0; i < 3; ++i) {
         this.queueWrappedText("", 4);
         this.queueWrappedText(formatText(pointsLabel, new StringBuffer().append(amountToAdd).toString()), 8);
      }

      for(i = 0; i < 6; ++i) {
         this.queueWrappedText("", 4);
         this.queueWrappedText(formatText(scoreLabel, new StringBuffer().append(this.score).toString()), 8);
      }

      this.queueWrappedText(formatText(scoreLabel, new StringBuffer().append(this.score).toString()), 90);
      // -1 tells state 130 the bonus has been queued, so the next empty queue moves on to the next
      // ball or game over.
      this.pendingPoints = -1;
   }

   /**
    * While the jackpot timer runs, points go to the jackpot at (2 + jackpotLevel) times their
    * value instead of to score: at level 1, 500 adds 1500 to the jackpot.
    */
   public void addPoints(int points) {
      if(this.jackpotTimer >= 0) {
         this.jackpot += (2 + this.jackpotLevel) * points;
         this.jackpotDisplayTimer = 12;
      } else {
         this.score += points;
      }

      this.redrawHud();
   }

   /**
    * Bonus points wait until countBonus; the HUD shows the running bonus for 12 ticks.
    */
   public void addPendingPoints(int points) {
      this.pendingPoints += points;
      this.pointsTimer = 12;
      this.redrawHud();
   }

   /**
    * New game with 3 lives: startBall clears modes, resetAllObjectStates then clears the
    * carried-over lane lamps too, and the state becomes ready to launch.
    */
   private void resetGame() {
      this.score = 0;
      this.lives = 3;
      this.jackpot = 0;
      this.phase = 0;
      this.messageCount = 0;
      this.startBall();
      this.resetAllObjectStates();
      this.setGameState(110);
      logEvent(52);
      this.redrawHud();
   }

   public void resetFrameClock() {
      frameStartTime = System.currentTimeMillis();
      ticksElapsed = 0;
   }

   /**
    * Loops until stopGame clears gameThread. On the table screen it runs the frame for the current
    * gameState; on the logo screen it waits for a key or 3000 ms; other screens only yield.
    */
   public void run() {
      while(this.gameThread != null) {
         if(delayDeadline >= 0L && delayDeadline < System.currentTimeMillis()) {
            logEvent(1);
            delayDeadline = -1L;
         }

         switch(this.screen) {
         case 100:
            switch(this.gameState) {
            case 110:
               this.handleInput();
               this.redrawHud();
               this.repaint();
               this.serviceRepaints();
               Thread.yield();
               break;
            case 120: {
               // Ticks owed since frameStartTime minus those already used, so game speed follows
               // the clock; a fast frame can yield 0 ticks and then runs no physics.
               long elapsedMillis = System.currentTimeMillis() - frameStartTime;
               int ticks = (int)(ticksPerSecond * elapsedMillis / 1000L) - ticksElapsed;
               ticksElapsed += ticks;

               int i;
               int j;
               // Retries flipper releases that were blocked because the ball overlapped the raised
               // blade.
               for(j = 0; j < 2; ++j) {
                  for(i = 0; i < this.flipperIndices[j].length; ++i) {
                     if(this.releasePending[this.flipperIndices[j][i]]) {
                        this.releaseFlipper(j);
                     }
                  }
               }

               this.handleInput();
               // When the frenzy countdown runs out, the still-blinking group 1 targets are turned
               // off; bumper blinks in group 18 end on their own counts.
               if(this.bumperTimer >= 0 && (this.bumperTimer -= ticks) < 0) {
                  this.queueMessage(bumperFrenzyOverMessage);
                  this.playSound(26);

                  for(i = 0; i < this.objectStates[1].length; ++i) {
                     if(this.objectStates[1][i][3] > 1) {
                        this.deactivateObject(1, i);
                     }
                  }
               }

               if(this.jackpotTimer >= 0 && (this.jackpotTimer -= ticks) < 0) {
                  this.queueMessage(jackpotTimeOverMessage);
                  this.playSound(26);
               }

               if(this.pointsTimer >= 0 && (this.pointsTimer -= ticks) < 0) {
                  this.redrawHud();
               }

               if(this.jackpotDisplayTimer >= 0 && (this.jackpotDisplayTimer -= ticks) < 0) {
                  this.redrawHud();
               }

               // Messages and lamp blinks use the same tick count as the physics below.
               this.updateMessages(ticks);
               this.updateObjects(ticks);
               // 321536 is 314 << 10, the bottom edge of the table: the ball has drained.
               if(this.ballY >= 321536) {
                  logEvent(53);
                  if(!this.invincible) {
                     // Ball savers by group 9 index: 0 covers a drain left of 45 pixels, 1 a drain
                     // from 127 pixels rightward, 2 the middle; a lit saver is used up and the
                     // ball is saved.
                     if(!this.tilted && this.ballX < 46080 && this.objectStates[9][0][3] > 0) {
                        this.deactivateObject(9, 0);
                     } else if(!this.tilted && this.ballX >= 130048 && this.objectStates[9][1][3] > 0) {
                        this.deactivateObject(9, 1);
                     } else if(this.tilted || this.ballX < 46080 || this.ballX >= 130048 || this.objectStates[9][2][3] <= 0) {
                        --this.lives;
                        // The bonus is forfeited and the lamp states snapshotted at tilt are
                        // restored and redrawn.
                        if(this.tilted) {
                           this.pendingPoints = 0;
                           this.tilted = false;
                           if(this.savedGroupStates != null) {
                              for(i = 0; i < this.savedGroupIds.length; ++i) {
                                 for(j = 0; j < this.objectStates[this.savedGroupIds[i]].length; ++j) {
                                    System.arraycopy(this.savedGroupStates[i][j], 0, this.objectStates[this.savedGroupIds[i]][j], 3, 4);
                                    if(this.objectStates[this.savedGroupIds[i]][j][3] > 0) {
                                       this.drawObject(this.savedGroupIds[i], j);
                                    }
                                 }
                              }

                              this.savedGroupStates = null;
                           }
                        }

                        // The break leaves the state switch here, so the saved-ball code below is
                        // skipped.
                        this.setGameState(130);
                        this.playMusic(3);
                        this.phase = 1;
                        break;
                     } else {
                        this.deactivateObject(9, 2);
                     }
                  }

                  this.setGameState(140);
                  this.playMusic(3);
                  this.queueMessage(ballSavedMessage);
                  this.phase = 3;
                  break;
               }

               if(this.shakeTimer >= 0) {
                  this.shakeTimer -= ticks;
               }

               if(this.tiltTimer >= 0) {
                  this.tiltTimer -= ticks;
               }

               // One physics step per tick, so a slow frame runs several steps before repainting.
               for(j = 0; j < ticks; ++j) {
                  this.movePhysics();
               }

               this.repaint();
               this.serviceRepaints();
               Thread.yield();
               ++this.frameCount;
               this.elapsedTicks += ticks;
               break;
            }
            case 130: {
               this.handleInput();
               long elapsedMillis = System.currentTimeMillis() - frameStartTime;
               // Ticks counted from the state's start; the difference from ticksElapsed is this
               // frame's share for the message timers.
               int ticks = (int)(ticksPerSecond * elapsedMillis / 1000L);
               this.updateMessages(ticks - ticksElapsed);
               ticksElapsed = ticks;
               // The first time the queue empties, countBonus queues the bonus count; the second
               // time, with pendingPoints at -1, the next ball is prepared or the game ends.
               if(this.messageCount == 0) {
                  if(this.pendingPoints < 0) {
                     if(this.lives > 0) {
                        this.startBall();
                        this.setGameState(110);
                        logEvent(52);
                        this.redrawHud();
                        break;
                     }

                     this.setGameState(250);
                     logEvent(20);
                     // A score that places in the top five opens the high score screen at its
                     // rank; otherwise the menu returns.
                     int rank = this.insertHighScore(this.score);
                     if(rank >= 0) {
                        this.inMenu = true;
                        this.highScoreScreen = new MenuScreen(this, false);
                        this.highScoreScreen.bindKey(this.backCommand, -7);
                        this.highScoreScreen.setCommandListener(this);
                        display.setCurrent(this.highScoreScreen);
                        this.highScoreScreen.startMenu(rank);
                        break;
                     }

                     this.showMenu();
                     break;
                  }

                  this.countBonus();
                  this.redrawHud();
               }

               this.repaint();
               this.serviceRepaints();
               Thread.yield();
               break;
            }
            // Waits for the ball-saved message to finish, then relaunches from the plunger with
            // lamps and modes as they were.
            case 140: {
               this.handleInput();
               long elapsedMillis = System.currentTimeMillis() - frameStartTime;
               int ticks = (int)(ticksPerSecond * elapsedMillis / 1000L);
               this.updateMessages(ticks - ticksElapsed);
               ticksElapsed = ticks;
               if(this.messageCount == 0) {
                  this.resetBall();
                  this.setGameState(110);
                  logEvent(52);
               }

               this.redrawHud();
               this.repaint();
               this.serviceRepaints();
               Thread.yield();
               break;
            }
            default:
               this.handleInput();
               this.repaint();
               this.serviceRepaints();
               Thread.yield();
            }
            break;
         case 10:
            this.handleInput();
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            // The logo leaves after 3000 ms; continue skips the screenTicks increment at the end
            // of the loop.
            if(System.currentTimeMillis() - this.screenStartTime >= 3000L) {
               this.showMenu();
               continue;
            }
            break;
         default:
            Thread.yield();
         }

         ++this.screenTicks;
      }

   }

   public void startGame() {
      if(!this.usesLargeFont()) {
         DeviceControl.setLights(0, 100);
      }

      // A second call while the thread runs starts nothing new.
      if(this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
         this.startTime = System.currentTimeMillis();
         this.frameCount = 0L;
      }

   }

   /**
    * The thread ends at its next loop check.
    */
   public void stopGame() {
      this.pausedDuration = System.currentTimeMillis() - this.startTime;
      this.gameThread = null;
   }

   public void paint(Graphics g) {
      DirectUtils.getDirectGraphics(g);
      int i;
      int j;
      int flipper;
      switch(this.screen) {
      case 10:
         if(this.logoImage != null) {
            g.drawImage(this.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         }
         break;
      case 100:
         // Camera: the view keeps the ball near screen point (64, 56) but is clamped so it never
         // shows past the table edges, between -44 (128 - 172) horizontally and -202 (112 - 314)
         // vertically, moved down 16 for the HUD strip.
         int cellX = this.ballX >> 10;
         int cellY = this.ballY >> 10;
         int offsetX = Math.min(0, Math.max(-44, 64 - cellX));
         int offsetY = Math.min(0, Math.max(-202, 56 - cellY)) + 16;
         g.setClip(0, 16, 128, 112);
         if(this.shakeTimer > 0) {
            // While the shake lasts, the table is shifted 0 to 3 pixels along the nudge direction,
            // cycling with the timer.
            i = (this.shakeTimer & 7) >> 1;
            j = this.nudgeDirection == LEFT?-i:(this.nudgeDirection == RIGHT?i:0);
            offsetX += j;
            j = this.nudgeDirection == UP?-i:(this.nudgeDirection == DOWN?i:0);
            offsetY += j;
         }

         g.drawImage(this.levelImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, 0, 128, 128);

         for(i = 0; i < 2; ++i) {
            for(j = 0; j < this.flipperIndices[i].length; ++j) {
               flipper = this.flipperIndices[i][j];
               // A flipper looks raised while its key is held or its release is still blocked by
               // the ball.
               int pose = this.flipperDown[i] || this.releasePending[flipper]?1:0;
               g.drawImage(this.flipperImages[flipper][pose], offsetX + flipperOffsets[flipper][pose][0], offsetY + flipperOffsets[flipper][pose][1], Graphics.TOP | Graphics.LEFT);
            }
         }

         // Ball drawn at this point sits beneath bumpers and rails; the second draw below covers a
         // ball riding above them.
         if((this.gameState == 120 || this.gameState == 110 || this.gameState == 160) && (this.ballLayer == 0 || this.ballLayer < this.ballLayerB)) {
            g.drawImage(this.ballImage, offsetX + (this.ballX - 6144 - 512 >> 10), offsetY + (this.ballY - 6144 - 512 >> 10), Graphics.TOP | Graphics.LEFT);
         }

         for(i = 0; i < this.objectStates[18].length; ++i) {
            // A bumper shows the lit sprite during the lit part of its blink.
            Image bumper = this.objectStates[18][i][3] > 0 && this.objectStates[18][i][4] < this.objectStates[18][i][5]?this.sprites[40]:this.bumperImage;
            g.drawImage(bumper, offsetX + this.bumperPositions[i][0], offsetY + this.bumperPositions[i][1], Graphics.TOP | Graphics.LEFT);
         }

         g.drawImage(this.railImages[0], offsetX + 50, offsetY + 18, Graphics.TOP | Graphics.LEFT);
         g.drawImage(this.railImages[1], offsetX + 19, offsetY + 148, Graphics.TOP | Graphics.LEFT);
         g.drawImage(this.railImages[2], offsetX + 116, offsetY + 161, Graphics.TOP | Graphics.LEFT);
         if((this.gameState == 120 || this.gameState == 110 || this.gameState == 160) && this.ballLayer > 0 && this.ballLayer >= this.ballLayerB) {
            g.drawImage(this.ballImage, offsetX + (this.ballX - 6144 - 512 >> 10), offsetY + (this.ballY - 6144 - 512 >> 10), Graphics.TOP | Graphics.LEFT);
         }

         g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Handles the main menu, the high score screen and the help pages. Starting deletes any save;
    * continue restores and deletes a save if one exists, otherwise resumes the paused game; exit
    * stops the loop, saves and shuts down.
    */
   public void commandAction(Command command, Displayable displayable) {
      if(displayable == this.mainMenu) {
         if(command == List.SELECT_COMMAND || command == this.selectCommand) {
            int selected = this.mainMenu.getSelectedIndex();
            String item = this.mainMenu.getString(selected);
            if(item.equals(startMenuItem)) {
               this.deleteSavedGame();
               this.setScreen(100);
               this.resetGame();
               display.setCurrent(this);
               this.startGame();
            } else if(item.equals(continueMenuItem)) {
               // The save is deleted right after loading, so a saved game can be resumed only
               // once.
               if(this.hasSavedGame()) {
                  this.resetGame();
                  this.loadGame();
                  this.deleteSavedGame();
                  this.redrawHud();
               }

               display.setCurrent(this);
               this.setScreen(100);
               this.startGame();
            } else if(item.equals(highScoresMenuItem)) {
               this.highScoreScreen = new MenuScreen(this, true);
               this.highScoreScreen.bindKey(this.backCommand, -7);
               this.highScoreScreen.setCommandListener(this);
               display.setCurrent(this.highScoreScreen);
               this.highScoreScreen.show();
            } else if(item.equals(helpMenuItem)) {
               this.helpPage = 0;
               this.createHelpPage(0);
               display.setCurrent(this.currentDisplayable);
               this.playMusic(2);
            }
         } else if(command == this.exitCommand) {
            this.stopGame();
            this.saveGame();
            this.audioManager.stopThread();
            this.midlet.notifyDestroyed();
         }
      } else if(displayable == this.highScoreScreen) {
         if(command == this.backCommand) {
            this.highScoreScreen.finish();
            this.highScoreScreen = null;
            System.gc();
            this.showMenu();
         }
      } else if(this.currentDisplayable != null && displayable == this.currentDisplayable) {
         // Leaving the tutorial page stops its animation; fields are cleared so only the page
         // built next stays referenced.
         if(this.helpPage == 1) {
            this.tutorialScreen.stop();
         }

         this.currentDisplayable = null;
         this.controlsForm = null;
         this.tutorialScreen = null;
         this.instructionsForm = null;
         System.gc();
         if(command == this.backCommand) {
            if(this.helpPage == 0) {
               this.stopMusic();
               this.showMenu();
            } else {
               this.createHelpPage(--this.helpPage);
               display.setCurrent(this.currentDisplayable);
            }
         } else if(command == this.nextCommand || command == this.doneCommand) {
            if(this.helpPage == 2) {
               this.stopMusic();
               this.showMenu();
            } else {
               this.createHelpPage(++this.helpPage);
               display.setCurrent(this.currentDisplayable);
            }
         }

         // The tutorial is started again whenever navigation lands on page 1.
         if(this.helpPage == 1) {
            this.tutorialScreen.start();
         }
      }

   }

   private void clearKeys() {
      this.keyCount = 0;
   }

   /**
    * Applies every buffered key event under the same lock as the key callbacks, so no event is
    * added halfway through. Key 5 launches from the ready state; any press resumes a paused game;
    * during play the number keys and directional codes nudge or move flippers, ignored while
    * tilted. In the states that ignore keys the buffer is simply dropped.
    */
   private synchronized void handleInput() {
      for(int i = 0; i < this.keyCount; ++i) {
         int keyCode = this.keyEvents[i][1];

         try {
            this.getGameAction(keyCode);
         } catch (Exception ex) {
            ;
         }

         int pressed = this.keyEvents[i][0];
         switch(this.screen) {
         case 10:
            if(pressed == 1) {
               this.showMenu();
            }

            this.clearKeys();
            break;
         case 100:
            // This key code shows the menu and pauses play from any table state.
            if(keyCode == -7) {
               this.showMenu();
               break;
            }

            switch(this.gameState) {
            case 110:
               if(pressed == 1 && keyCode == KEY_NUM5) {
                  this.launchTick = this.elapsedTicks;
                  this.setGameState(120);
                  logEvent(52);
                  this.playMusic(4);
                  // All three ball savers blink for 60 periods of 8 ticks, 16 s after launch, and
                  // go out unless collected first.
                  this.animateObject(9, 0, 8, 0, 4, 60);
                  this.animateObject(9, 1, 8, 0, 4, 60);
                  this.animateObject(9, 2, 8, 0, 4, 60);
                  this.redrawHud();
               }

               this.clearKeys();
               continue;
            case 120:
               break;
            case 130:
               this.clearKeys();
               continue;
            case 140:
               this.clearKeys();
               continue;
            case 160:
               if(pressed == 1) {
                  this.setGameState(120);
               }
               break;
            default:
               continue;
            }

            if(!this.tilted) {
               switch(keyCode) {
               case -4:
               case KEY_NUM6:
                  if(pressed == 1) {
                     this.nudgeBall(RIGHT);
                  }
                  break;
               case -3:
               case KEY_NUM4:
                  if(pressed == 1) {
                     this.nudgeBall(LEFT);
                  }
                  break;
               case -2:
               case -1:
               case KEY_NUM2:
               case KEY_NUM8:
                  if(pressed == 1) {
                     this.nudgeBall(UP);
                  }
                  break;
               case KEY_NUM1:
               case KEY_NUM7:
                  if(pressed == 1) {
                     this.swingFlipper(0);
                  } else {
                     this.releaseFlipper(0);
                  }
                  break;
               case KEY_NUM3:
               case KEY_NUM9:
                  if(pressed == 1) {
                     this.swingFlipper(1);
                  } else {
                     this.releaseFlipper(1);
                  }
                  break;
               case KEY_NUM5:
                  // With boost on, each key 5 event during play lifts the ball by 1.5 pixels per
                  // tick.
                  if(this.boostEnabled) {
                     this.ballVelY -= 1536;
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         default:
            this.clearKeys();
         }
      }
      this.keyCount = 0;
   }

   /**
    * Events past 15 buffered ones are dropped until handleInput empties the buffer.
    */
   public synchronized void keyPressed(int keyCode) {
      if(this.keyCount < 15) {
         this.keyEvents[this.keyCount][0] = 1;
         this.keyEvents[this.keyCount++][1] = keyCode;
      }

   }

   public synchronized void keyReleased(int keyCode) {
      if(this.keyCount < 15) {
         this.keyEvents[this.keyCount][0] = 0;
         this.keyEvents[this.keyCount++][1] = keyCode;
      }

   }

   /**
    * Hiding the canvas during play, for example when another screen takes over, opens the menu and
    * so pauses; inMenu stops this when the menu itself caused the hide.
    */
   public void hideNotify() {
      if(!this.inMenu) {
         this.showMenu();
      }

   }

   public void showNotify() {
      this.inMenu = false;
   }

   /**
    * Reads the whole resource in 256-byte chunks; returns null if it is missing or unreadable.
    */
   public static byte[] readResource(String path) {
      InputStream in = null;
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         in = path.getClass().getResourceAsStream(path);
         byte[] buffer = new byte[256];

         while(true) {
            int read = in.read(buffer, 0, 256);
            if(read <= -1) {
               in.close();
               return out.toByteArray();
            }

            out.write(buffer, 0, read);
         }
      } catch (Exception ex) {
         try {
            in.close();
         } catch (Exception e) {
            ;
         }

         return null;
      }
   }

   /**
    * Returns null instead of throwing when the image cannot be loaded; paint checks the logo for
    * null.
    */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception ex) {
         return null;
      }
   }

   // Square root in 10-bit fixed point (Newton iteration).
   public static long sqrtLong(long value) {
      // Converges to sqrt(value * 1024), the root in the same fixed-point scale, and returns 0
      // below 1.0 (1024). It stops when two successive estimates match or when a step of exactly
      // one down happens a second time.
      boolean settling = false;
      if(value < 1024L) {
         return 0L;
      } else {
         long next = value >> 2;
         long current;

         do {
            current = next;
            // Example: 4096 (4.0) starts at 1024 and goes 2560, 2099, 2048, 2048, giving 2048
            // (2.0).
            next = (next + ((value << 10) / next)) >> 1;
            if(current - next == 1L) {
               if(settling) {
                  break;
               }

               settling = true;
            }
         } while(current != next);

         return current;
      }
   }

   // Square root in 10-bit fixed point (Newton iteration).
   public static int isqrt(int value) {
      // Int version of sqrtLong; value << 10 must fit in an int, so inputs must stay below 2^21.
      boolean settling = false;
      if(value < 1024) {
         return 0;
      } else {
         int next = value >> 2;
         int current;

         do {
            current = next;
            next = (next + ((value << 10) / next)) >> 1;
            if(current - next == 1) {
               if(settling) {
                  break;
               }

               settling = true;
            }
         } while(current != next);

         return current;
      }
   }

   /**
    * Each store holds its data as record 1; throws if the store does not exist.
    */
   public static byte[] readRecord(String name) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      return record;
   }

   /**
    * Creates the store if needed; a store with one record has it replaced, otherwise the data is
    * added as a new record.
    */
   public void writeRecord(String name, byte[] data) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, true);
      if(store.getNumRecords() == 1) {
         store.setRecord(1, data, 0, data.length);
      } else {
         store.addRecord(data, 0, data.length);
      }

      store.closeRecordStore();
   }

   // Intentionally does nothing.
   public static void logEvent(int event) {
   }

   /**
    * Effects and track data are loaded before the sound thread starts processing queued commands.
    */
   public void initAudio() {
      this.audioManager = new SoundManager();
      this.audioManager.loadSounds();
      this.audioManager.startThread();
   }

   public void playSound(int sound) {
      this.audioManager.queuePlaySound(sound);
   }

   public void playMusic(int track) {
      this.audioManager.queueTrack(track);
   }

   public void stopMusic() {
      this.audioManager.queueStopTrack();
   }

   static {
      // Both HUD fonts are created with the same parameters; the HUD strip and all texts are set
      // up once for every instance.
      largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      hudImage = Image.createImage(128, 16);
      hudGraphics = hudImage.getGraphics();
      spareText33 = Texts.get(33);
      menuTitle = Texts.get(16);
      controlsHelp = Texts.get(0);
      instructionsTitle = Texts.get(1);
      instructionsKeys = Texts.get(2);
      instructionsGoal = Texts.get(3);
      fireHint = Texts.get(38);
      topLaneLitMessage = Texts.get(27);
      comboMessage = Texts.get(43);
      loopMessage = Texts.get(41);
      jackpotHitsLeftMessage = Texts.get(24);
      jackpotMessage = Texts.get(25);
      jackpotTimeMessage = Texts.get(17);
      jackpotTimeHint = Texts.get(18);
      timerLabel = Texts.get(19);
      jackpotLevelMessage = Texts.get(20);
      jackpotLevelHint = Texts.get(21);
      jackpotTimeOverMessage = Texts.get(22);
      spareText35 = Texts.get(35);
      lampReadyMessage = Texts.get(36);
      lampLitMessage = Texts.get(34);
      multiplierText = Texts.get(40);
      extraBallLitMessage = Texts.get(14);
      extraBallMessage = Texts.get(15);
      scoreLabel = Texts.get(37);
      pointsLabel = Texts.get(9);
      jackpotLabel = Texts.get(23);
      specialLitMessage = Texts.get(12);
      specialMessage = Texts.get(13);
      bumperFrenzyMessage = Texts.get(28);
      bumperFrenzyHint = Texts.get(29);
      bumperLevelMessage = Texts.get(30);
      bumperLevelHint = Texts.get(31);
      bumperFrenzyOverMessage = Texts.get(32);
      leftInlaneMessage = Texts.get(10);
      rightInlaneMessage = Texts.get(11);
      ballSaverLampMessage = Texts.get(6);
      ballSaverLitMessage = Texts.get(7);
      ballSavedMessage = Texts.get(39);
      shakeMessage = Texts.get(44);
      tiltText = Texts.get(42);
      spareText5 = Texts.get(5);
      otherLampsMessage = Texts.get(26);
      livesLabel = Texts.get(8);
      lastLifeText = Texts.get(4);
      startMenuItem = Texts.get(54);
      spareText49 = Texts.get(49);
      continueMenuItem = Texts.get(46);
      highScoresMenuItem = Texts.get(50);
      spareText51 = Texts.get(51);
      helpTitle = Texts.get(53);
      helpMenuItem = Texts.get(52);
      backLabel = Texts.get(45);
      exitLabel = Texts.get(48);
      spareText57 = Texts.get(57);
      spareText58 = Texts.get(58);
      spareText47 = Texts.get(47);
      nextLabel = Texts.get(55);
      doneLabel = Texts.get(56);
      // Seeded from the clock, so launch speeds and nudge forces vary between runs.
      random = new Random(System.currentTimeMillis());
      ticksPerSecond = 30;
      frameStartTime = 0L;
      ticksElapsed = 0;
      delayDeadline = -1L;
      delayTable = new long[]{0L, 0L, 0L, 8000L, 8000L, 0L, 1000L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 1500L, 4000L, 0L, 0L, 3000L, 0L, 0L, 500L, 0L, 0L, 500L, 0L, 500L, 500L, 500L, 500L, 0L, 0L, 200L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 1000L, 1000L, 0L, 1000L, 1000L, 1000L, 60000L, 4000L, 0L, 0L, 2300L, 60000L, 0L, 8000L};
   }

   /**
    * Plays effects and MIDI tracks on its own thread: callers only enqueue packed commands, and
    * run() applies them every 10 ms while holding the queue lock. currentSoundIndex marks the
    * effect treated as playing for priority checks, and currentPlayer the running track.
    */
   class SoundManager implements Runnable, SoundListener {
      public int currentSoundIndex;
      public Sound[] sounds;
      public PlayerListener playerListener;
      public Player[] players;
      public String[][] trackPaths;
      public byte[][] trackData;
      public int[] trackSizes;
      public Player currentPlayer;
      Thread thread;
      // Each entry: command in the low 2 bits, argument above.
      int[] queue;
      /**
       * Commands waiting in queue; reset to 0 after each batch.
       */
      int queueCount;

      /**
       * Stops whatever track was open, then builds a player for the preloaded MIDI bytes of the
       * track and starts it; an index beyond the loaded tracks plays nothing.
       */
      public void playTrack(int track) {
         this.stopTrack();

         try {
            if(track >= this.trackData.length) {
               return;
            }

            this.players[0] = Manager.createPlayer(new ByteArrayInputStream(this.trackData[track]), "audio/midi");
            this.players[0].prefetch();
            this.players[0].addPlayerListener(this.playerListener);
            this.players[0].start();
            this.currentPlayer = this.players[0];
         } catch (Exception ex) {
            ;
         }

      }

      public void stopTrack() {
         if(this.players[0] != null) {
            try {
               this.players[0].stop();
               this.players[0].close();
            } catch (Exception ex) {
               ;
            }
         }

      }

      /**
       * Loads the 35 effects from /s0 to /s34 and reads each MIDI track into a buffer of its
       * listed size, looping because one read may return fewer bytes. A failed track leaves its
       * buffer partly filled or absent.
       */
      public void loadSounds() {
         this.sounds = new Sound[35];

         for(int i = 0; i < 35; ++i) {
            this.sounds[i] = new Sound(ClubballGame.readResource(new StringBuffer().append("/s").append(i).toString()), 1);
            this.sounds[i].setSoundListener(this);
            this.sounds[i].setGain(255);
         }

         // Clears currentPlayer when the track ends or stops, which lets sound effects play again.
         this.playerListener = new PlayerListener() {
            public void playerUpdate(Player player, String event, Object data) {
               if(player == SoundManager.this.currentPlayer && (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA)) {
                  SoundManager.this.currentPlayer = null;
               }

            }
         };
         this.players = new Player[this.trackPaths.length];

         for(int i = 0; i < this.players.length; ++i) {
            try {
               InputStream in = this.getClass().getResourceAsStream(this.trackPaths[i][0]);
               this.trackData[i] = new byte[this.trackSizes[i]];
               int read = 0;
               int count;
               while(read < this.trackSizes[i] && (count = in.read(this.trackData[i], read, this.trackSizes[i] - read)) > 0) {
                  read += count;
               }

               in.close();
            } catch (Exception ex) {
               ;
            }
         }

      }

      /**
       * Effects are skipped while a track plays and while the table is tilted; otherwise a new
       * effect starts only if its priority is at least that of the one marked as playing.
       */
      public void playSoundEffect(int sound) {
         if(this.currentPlayer == null && !tilted) {
            this.stopTrack();
            if(this.currentSoundIndex < 0 || ClubballGame.soundPriorities[sound] >= ClubballGame.soundPriorities[this.currentSoundIndex]) {
               this.sounds[sound].play(1);
               this.currentSoundIndex = sound;
            }

         }
      }

      public void stopSounds() {
         this.stopTrack();

         for(int i = 0; i < 35; ++i) {
            this.sounds[i].stop();
         }

      }

      /**
       * Event 1 clears the playing index, so the next effect plays regardless of priority.
       */
      public void soundStateChanged(Sound sound, int event) {
         if(event == 1) {
            this.currentSoundIndex = -1;
         }

      }

      public SoundManager() {
         this.currentSoundIndex = -1;
         this.trackPaths = new String[][]{{"/title2_small.mid", "audio/midi"}, {"/short.mid", "audio/midi"}, {"/instructions.mid", "audio/midi"}, {"/balllost.mid", "audio/midi"}, {"/ballshot.mid", "audio/midi"}};
         this.trackData = new byte[this.trackPaths.length][];
         this.trackSizes = new int[]{11890, 3535, 13997, 1812, 1857};
         this.currentPlayer = null;
         this.thread = null;
         this.queue = new int[32];
         this.queueCount = 0;
      }

      public void startThread() {
         this.thread = new Thread(this);
         this.thread.start();
      }

      public void stopThread() {
         this.thread = null;
      }

      public void release() {
         this.stopThread();
         this.stopSounds();
      }

      /**
       * Commands run in the order queued; because they run inside the lock, enqueue calls from the
       * game thread wait until the batch is done.
       */
      public void run() {
         while(this.thread != null) {
            synchronized(this.queue) {
               for(int i = 0; i < this.queueCount; ++i) {
                  int command = this.queue[i] & 3;
                  int argument = this.queue[i] >> 2;
                  switch(command) {
                  case 0:
                     this.playSoundEffect(argument);
                     break;
                  case 1:
                     this.stopSounds();
                     break;
                  case 2:
                     this.playTrack(argument);
                     break;
                  case 3:
                     this.stopTrack();
                  }
               }

               this.queueCount = 0;
            }

            try {
               Thread.sleep(10L);
            } catch (Exception ex) {
               ;
            }
         }

      }

      /**
       * Packs the command in the low 2 bits and the argument above; negative values are ignored,
       * and a request is dropped when 31 are already waiting.
       */
      public void enqueue(int command, int argument) {
         synchronized(this.queue) {
            if(command >= 0 && argument >= 0) {
               if(this.queueCount + 1 < 32) {
                  this.queue[this.queueCount++] = command | argument << 2;
               }

            }
         }
      }

      public void queuePlaySound(int sound) {
         this.enqueue(0, sound);
      }

      public void queueTrack(int track) {
         this.enqueue(2, track);
      }

      public void queueStopTrack() {
         this.enqueue(3, 0);
      }
   }
}
