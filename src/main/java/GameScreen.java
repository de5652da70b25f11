/*
 * Plays a looping scripted demo on a full-screen canvas. A worker thread steps through rows of
 * opcodes that move a ball along straight lines in 10-bit fixed point, raise and lower two
 * flippers, light or blink cells of a 3×3 keypad, pause, and shake the table. The thread stores
 * positions, flags and a render mode in fields, then repaints and waits for the paint, so paint
 * only reads that state. Key presses go into a short history that is matched against key
 * sequences, then are forwarded to a listener as commands bound through bindKey.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends Canvas implements Runnable
{
  // Demo script: each row is an opcode followed by its arguments.
  private int[][] script = { { 3, -44, -186 }, { 5, 1000 }, { 8, 2000, 5 }, { 5, 500 }, { 4, 8192 }, { 6, 5 }, { 0, 155, 285, 155, 135 }, { 7, 5 }, { 5, 500 }, { 3, -14, -186 }, { 5, 1000 },   { 8, 2000, 1, 7 }, { 4, 4096 }, { 0, 18, 246, 18, 266 }, { 0, 18, 266, 70, 293 }, { 1, 32 }, { 6, 1, 7 }, { 4, 8192 }, { 0, 76, 280, 107, 187 }, { 2, 32 }, { 7, 1, 7 },   { 5, 500 }, { 5, 1000 }, { 8, 2000, 3, 9 }, { 4, 4096 }, { 0, 125, 246, 125, 273 }, { 0, 125, 274, 87, 293 }, { 1, 33 }, { 6, 3, 9 }, { 4, 8192 }, { 0, 80, 280, 53, 187 }, { 2, 33 }, { 7, 3, 9 },   { 5, 500 }, { 5, 1000 }, { 8, 2000, 4 }, { 5, 500 }, { 6, 4 }, { 9, 32 }, { 7, 4 }, { 5, 500 }, { 5, 1000 }, { 8, 2000, 6 }, { 5, 500 }, { 6, 6 }, { 9, 33 }, { 7, 6 }, { 5, 500 }, { 5, 1000 },   { 8, 2000, 2, 8 }, { 5, 500 }, { 6, 2, 8 }, { 9, 30 }, { 7, 2, 8 }, { 5, 500 } };
  /**
   * keyPressed matches each sequence oldest key first against keyHistory, and a match at index i
   * calls applyDebugAction(i); a sequence longer than keyHistory's ten slots could never match.
   */
  private final int[][] keySequences = { { 53, 52, 56, 52, 54, 52 }, { 53, 56, 53, 52, 56, 55, 54 }, { 55, 53, 50, 57, 54, 50, 54 }, { 51, 50, 54, 50, 51, 54, 54 }, { 53, 50, 50, 53, 55, 54, 56 } };
  /**
   * Newest key code is at index 0 and older ones shift up; slots start at 0, so a sequence can
   * only match once enough keys have been pressed.
   */
  private int[] keyHistory = new int[10];
  /**
   * Selects what paint draws: 0 nothing, 1 table with ball and keypad, 2 and 3 table and keypad
   * without ball, 4 shaken table without ball or keypad.
   */
  private int renderState = 0;
  /**
   * Offset of the table's top-left corner, set by opcode 3 and possibly negative.
   */
  private int originX;
  private int originY;
  /**
   * Ball position in fixed point with 10 fraction bits; paint shifts right by 10 to get pixels.
   */
  private int ballX;
  private int ballY;
  /**
   * Table offset used only in render mode 4: the origin plus the current shake amplitude.
   */
  private int shakeX;
  private int shakeY;
  /**
   * Index 0 is driven by argument 32 and index 1 by 33; paint uses i & 1, so flipper images 0 and
   * 2 follow the first and 1 and 3 the second.
   */
  private boolean[] flipperUp = new boolean[2];
  private ClubballGame game;
  private boolean stopped;
  private Image background;
  private Image ballImage;
  private Image[][] flipperImages;
  /**
   * [0] is drawn for lit cells and [1] for unlit ones; run loads both and releases them when it
   * ends.
   */
  private Image[] keypadImages = new Image[2];
  /**
   * One flag per keypad cell numbered 1–9, stored at index number − 1.
   */
  private boolean[] keysLit = new boolean[9];
  private Thread thread = null;
  private CommandListener commandListener = null;
  /**
   * Maps an Integer key code to a Command; a later bindKey for the same code replaces the earlier
   * one.
   */
  private Hashtable commandMap = new Hashtable();

  public GameScreen(ClubballGame game, Image background, Image ballImage, Image[][] flipperImages)
  {
    this.game = game;
    this.background = background;
    this.ballImage = ballImage;
    this.flipperImages = flipperImages;
    setFullScreenMode(true);
  }

  public void run()
  {
    long time;
    // renderState stays 0 until an opcode sets it, so paint draws nothing before these images
    // exist.
    this.keypadImages[0] = ClubballGame.loadImage("/num1.png");
    this.keypadImages[1] = ClubballGame.loadImage("/num2.png");
    this.stopped = false;
    int row = 0;
    this.originX = 0;
    this.originY = 0;
    // Fixed-point length per step for opcode 0, changed by opcode 4; it only sets the per-step dx
    // and dy, not the timing.
    int stepLength = 4096;
    while (!this.stopped)
    {
      int k;
      int m;
      long start;
      // Opcodes: 0 ball line x1,y1,x2,y2; 1 and 2 flipper up and down; 3 table origin; 4 step
      // length; 5 pause in ms; 6 and 7 light and unlight keys; 8 blink keys from argument 2 for
      // argument 1 ms; 9 shake in a direction.
      switch (this.script[row][0])
      {
      case 0:
        // Setting ballX and ballY here makes the first frame draw the ball at the start point.
        int startX = this.ballX = this.script[row][1] << 10;
        int startY = this.ballY = this.script[row][2] << 10;
        int dx = this.script[row][3] - this.script[row][1] << 10;
        int dy = this.script[row][4] - this.script[row][2] << 10;
        // Duration in ms is later taken as length * 12 >> 10, so a length of 4096 gives 48 ms.
        int length = (int)ClubballGame.sqrtLong((long)dx * dx + (long)dy * dy >> 10);
        int steps = length / stepLength;
        int distanceX = dx;
        int distanceY = dy;
        dx /= steps;
        dy /= steps;
        start = System.currentTimeMillis();
        // Each frame waits for its paint, then places the ball by linear interpolation over
        // elapsed time using the whole distances; halfway through a 48 ms move the ball is halfway
        // along the line.
        while ((time = System.currentTimeMillis() - start) < length * 12 >> 10)
        {
          this.renderState = 1;
          repaint();
          serviceRepaints();
          Thread.yield();
          this.ballX = (startX + (int)time * distanceX / (length * 12 >> 10));
          this.ballY = (startY + (int)time * distanceY / (length * 12 >> 10));
        }
        break;
      case 1:
        // 32 and 33 select the first and second flipper; any other value is ignored.
        if (this.script[row][1] == 32)
          this.flipperUp[0] = true;
        else if (this.script[row][1] == 33)
          this.flipperUp[1] = true;
        break;
      case 2:
        if (this.script[row][1] == 32)
          this.flipperUp[0] = false;
        else if (this.script[row][1] == 33)
          this.flipperUp[1] = false;
        break;
      case 3:
        this.originX = this.script[row][1];
        this.originY = this.script[row][2];
        break;
      case 4:
        stepLength = this.script[row][1];
        break;
      case 5:
        this.renderState = 2;
        start = System.currentTimeMillis();
        // Shows the static table, then waits the given ms in 100 ms sleeps, leaving early once
        // stop sets stopped.
        time = this.script[row][1];
        repaint();
        serviceRepaints();
        Thread.yield();
        while (!this.stopped && System.currentTimeMillis() < start + time)
        {
          try
          {
            Thread.sleep(100L);
          }
          catch (Exception e)
          {
          }
        }
        break;
      case 7:
        for (k = 1; k < this.script[row].length; k++)
          this.keysLit[(this.script[row][k] - 1)] = false;
        break;
      case 6:
        for (k = 1; k < this.script[row].length; k++)
          this.keysLit[(this.script[row][k] - 1)] = true;
        break;
      case 9:
        this.renderState = 4;
        start = System.currentTimeMillis();
        while ((time = System.currentTimeMillis() - start) < 1000L)
        {
          // Amplitude is a triangle wave of the remaining time in 30 ms steps taken mod 16, with
          // values above 8 folded back so it stays 0–8; at 0 ms 33 & 15 = 1, and at 100 ms 30 & 15
          // = 14 folds to 2.
          int amplitude = (int)((1000L - time) / 30L) & 0xF;
          amplitude = amplitude > 8 ? 16 - amplitude : amplitude;
          int direction = this.script[row][1];
          // Direction 32 shifts left, 33 right, 30 up and 31 down, relative to the current origin.
          this.shakeX = (this.originX + (direction == 32 ? -amplitude : direction == 33 ? amplitude : 0));
          this.shakeY = (this.originY + (direction == 30 ? -amplitude : direction == 31 ? amplitude : 0));
          repaint();
          serviceRepaints();
          Thread.yield();
        }
        break;
      case 8:
        this.renderState = 3;
        start = System.currentTimeMillis();
        time = this.script[row][1];
        boolean lit = true;
        // Blinks the listed keys for argument 1 ms; lit is applied before being recomputed, so the
        // first frame is lit, and then flips every 100 ms of wall-clock time.
        while (!this.stopped && System.currentTimeMillis() < start + time)
        {
          for (int cell = 2; cell < this.script[row].length; cell++)
            this.keysLit[(this.script[row][cell] - 1)] = lit;
          lit = (System.currentTimeMillis() / 100L & 1L) == 0L;
          repaint();
          serviceRepaints();
        }
        // Leaves the blinked keys dark whatever phase the loop ended on.
        for (m = 2; m < this.script[row].length; m++)
          this.keysLit[(this.script[row][m] - 1)] = false;
        break;
      }
      // Wraps to the first row so the demo repeats until stopped.
      row++;
      if (row >= this.script.length)
        row = 0;
    }
    // Frees the keypad images once stopped; a later start reloads them.
    this.keypadImages[1] = null;
    this.keypadImages[0] = null;
    System.gc();
  }

  public void paint(Graphics g)
  {
    int i;
    switch (this.renderState)
    {
    case 1:
      g.drawImage(this.background, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
      for (i = 0; i < 4; i++)
      {
        int pose = this.flipperUp[(i & 0x1)] ? 1 : 0;
        g.drawImage(this.flipperImages[i][pose], this.originX + ClubballGame.flipperOffsets[i][pose][0], this.originY + ClubballGame.flipperOffsets[i][pose][1], Graphics.TOP | Graphics.LEFT);
      }
      // Pixel position drops the 10 fraction bits and is offset by the table origin.
      g.drawImage(this.ballImage, (this.ballX >> 10) + this.originX, (this.ballY >> 10) + this.originY, Graphics.TOP | Graphics.LEFT);
      drawKeypad(g);
      break;
    case 2:
      g.drawImage(this.background, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
      for (i = 0; i < 4; i++)
      {
        int pose = this.flipperUp[(i & 0x1)] ? 1 : 0;
        g.drawImage(this.flipperImages[i][pose], this.originX + ClubballGame.flipperOffsets[i][pose][0], this.originY + ClubballGame.flipperOffsets[i][pose][1], Graphics.TOP | Graphics.LEFT);
      }
      drawKeypad(g);
      break;
    case 3:
      g.drawImage(this.background, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
      for (i = 0; i < 4; i++)
      {
        int pose = this.flipperUp[(i & 0x1)] ? 1 : 0;
        g.drawImage(this.flipperImages[i][pose], this.originX + ClubballGame.flipperOffsets[i][pose][0], this.originY + ClubballGame.flipperOffsets[i][pose][1], Graphics.TOP | Graphics.LEFT);
      }
      drawKeypad(g);
      break;
    case 4:
      // Shake mode omits the ball and the keypad.
      g.drawImage(this.background, this.shakeX, this.shakeY, Graphics.TOP | Graphics.LEFT);
      for (i = 0; i < 4; i++)
      {
        int pose = this.flipperUp[(i & 0x1)] ? 1 : 0;
        g.drawImage(this.flipperImages[i][pose], this.shakeX + ClubballGame.flipperOffsets[i][pose][0], this.shakeY + ClubballGame.flipperOffsets[i][pose][1], Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Draws each of the nine cells by clipping to it and drawing the whole keypad image at a fixed
   * spot, so only that cell's part shows; a lit image is drawn 3 px lower than an unlit one.
   */
  private void drawKeypad(Graphics g)
  {
    int key = 0;
    for (int row = 0; row < 3; row++)
    {
      for (int column = 0; column < 3; column++)
      {
        // Rows start 0, 23 and 44 px below y 16 with heights 23, 21 and 23, and cells are 30 px
        // wide from x 19.
        g.setClip(19 + column * 30, 16 + (row == 2 ? 44 : row == 1 ? 23 : 0), 30, row == 1 ? 21 : 23);
        g.drawImage(this.keypadImages[(this.keysLit[key] ? 0 : 1)], 19, this.keysLit[key] ? 19 : 16, Graphics.TOP | Graphics.LEFT);
        key++;
      }
    }
    // Resets the clip to 128×128 so later drawing is not confined to the last cell.
    g.setClip(0, 0, 128, 128);
  }

  public void start()
  {
    this.thread = new Thread(this);
    this.thread.start();
  }

  public void stop()
  {
    // Only sets the flag; run notices it between rows and inside the pause and blink waits, then
    // frees the keypad images.
    this.stopped = true;
    this.thread = null;
  }

  public void setCommandListener(CommandListener listener)
  {
    this.commandListener = listener;
  }

  public void keyPressed(int keyCode)
  {
    // Shifts the history one slot older, dropping the oldest of the ten, so index 0 can take the
    // new key.
    for (int i = this.keyHistory.length - 1; i > 0; i--)
      this.keyHistory[i] = this.keyHistory[(i - 1)];
    this.keyHistory[0] = keyCode;
    // Check the most recent keys against each secret key sequence.
    for (int i = 0; i < 5; i++)
    {
      int j;
      // Slot j is compared with sequence element L−1−j, so slot 0, the newest key, must equal the
      // last element; j ends below 0 only if all L match, e.g. the last six presses equal a 6-key
      // sequence in order.
      for (j = this.keySequences[i].length - 1; (j >= 0) && (this.keyHistory[j] == this.keySequences[i][(this.keySequences[i].length - j - 1)]); j--);
      if (j < 0)
        this.game.applyDebugAction(i);
    }
    Command command;
    // The key is still forwarded as its bound command, if any and if a listener is set, even when
    // it completed a sequence.
    if ((command = (Command)this.commandMap.get(new Integer(keyCode))) != null)
      if (this.commandListener != null)
        this.commandListener.commandAction(command, this);
  }

  public void bindKey(Command command, int keyCode)
  {
    this.commandMap.put(new Integer(keyCode), command);
  }
}
