/*
 * Shows the high-score screen on a full-screen canvas driven by its own thread. With no rank
 * selected, the five top scores and a logo slide in and then flare particles sparkle until finish
 * is called. With a rank selected, that score blinks for three seconds and then the command bound
 * to key code -7 is fired. run sets a state that paint reads, loads its images at the start and
 * drops them at the end, and stops the music.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuScreen extends Canvas implements Runnable
{
  private ClubballGame game;
  /**
   * Set by finish to end whichever run loop is active.
   */
  private boolean done;
  /**
   * 0 before run sets it, when paint draws nothing; 1 slide-in, 2 sparkle, 3 blinking rank.
   */
  private int state = 0;
  /**
   * Rank 0–4 of the score to blink, or -1 for the slide-in display; run reads it once when it
   * starts.
   */
  private int selected = -1;
  /**
   * Slide position in pixels, counting down from 128 past -192 at one pixel per 10 ms.
   */
  private int offset = 0;
  private Image background = null;
  private Image logo = null;
  private Image flare = null;
  private int[] particleX = new int[10];
  private int[] particleY = new int[10];
  /**
   * Frame counter per flare particle; paint picks a column of the flare image from it.
   */
  private int[] particleFrame = new int[10];
  private boolean blink = false;
  /**
   * Null when no run is active; run clears it at the end so startMenu can start a new one.
   */
  public Thread thread = null;
  private CommandListener commandListener = null;
  private Hashtable commandMap = new Hashtable();

  public MenuScreen(ClubballGame game, boolean withMusic)
  {
    this.game = game;
    setFullScreenMode(true);
    if (withMusic)
      game.playMusic(1);
  }

  public void run()
  {
    this.background = ClubballGame.loadImage("/hsbg.png");
    this.flare = ClubballGame.loadImage("/flare.png");
    this.logo = ClubballGame.loadImage("/hslogo.png");
    this.done = false;
    long start = System.currentTimeMillis();
    if (this.selected < 0)
    {
      this.state = 1;
      this.offset = 128;
      while ((this.offset >= -192) && (!this.done))
      {
        repaint();
        serviceRepaints();
        Thread.yield();
        // Example: after 1.6 s the offset is 128 − 160 = -32.
        this.offset = (128 - (int)(System.currentTimeMillis() - start) / 10);
      }
      for (int i = 0; i < this.particleX.length; i++)
      {
        // Masking to 24 bits keeps the random value non-negative before the modulo, giving x 0–94,
        // y 0–96 and frame 0–15.
        this.particleX[i] = (ClubballGame.random.nextInt() & 0xFFFFFF) % 95;
        this.particleY[i] = (ClubballGame.random.nextInt() & 0xFFFFFF) % 97;
        this.particleFrame[i] = (ClubballGame.random.nextInt() & 0xFFFFFF) % 16;
      }
      this.state = 2;
      while (!this.done)
      {
        repaint();
        serviceRepaints();
        try
        {
          Thread.sleep(60L);
        }
        catch (Exception e)
        {
        }
      }
    }
    else
    {
      this.state = 3;
      long blinkStart = System.currentTimeMillis();
      this.blink = true;
      while (!this.done)
        try
        {
          this.blink = (!this.blink);
          repaint();
          serviceRepaints();
          Thread.yield();
          try
          {
            Thread.sleep(200L);
          }
          catch (Exception e)
          {
          }
          // After 3 s the -7 command is fired on each later pass until the listener ends the loop;
          // with no listener or binding the loop simply ends.
          if (blinkStart + 3000L < System.currentTimeMillis())
          {
            Command command = (Command)this.commandMap.get(new Integer(-7));
            if ((this.commandListener != null) && (command != null))
              this.commandListener.commandAction(command, this);
            else
              this.done = true;
          }
        }
        catch (Exception e)
        {
          Thread.yield();
        }
    }
    // Music is stopped and images dropped whichever branch ran.
    this.game.stopMusic();
    this.background = (this.flare = this.logo = null);
    System.gc();
    this.thread = null;
  }

  public void paint(Graphics g)
  {
    int y = 16;
    int j;
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    // White text.
    g.setColor(16777215);
    switch (this.state)
    {
    case 1:
      g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      for (j = 0; j < 5; j++)
      {
        // Score j sits 32·j px further right while the sum is positive, so scores arrive in turn;
        // at offset -32 score 0 is centred at 64 and score 4 at 160, and all are in place once
        // offset ≤ -128.
        g.drawString("" + this.game.topScores[j], 64 + Math.max(0, this.offset + (j << 5)), y, Graphics.TOP | Graphics.HCENTER);
        y += 14;
      }
      // The logo enters from the left and reaches the centre once offset ≤ -160.
      g.drawImage(this.logo, 64 - Math.max(0, this.offset + 160), 120, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    case 2:
      g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      for (j = 0; j < 5; j++)
      {
        g.drawString("" + this.game.topScores[j], 64, y, Graphics.TOP | Graphics.HCENTER);
        y += 14;
      }
      g.drawImage(this.logo, 64, 120, Graphics.BOTTOM | Graphics.HCENTER);
      for (j = 0; j < this.particleFrame.length; j++)
      {
        g.setClip(this.particleX[j], this.particleY[j], 33, 31);
        // Frames 0–4 select image columns 0, 1, 2, 1, 0; from frame 5 the column is negative,
        // which puts the image outside the clip and hides the particle.
        g.drawImage(this.flare, this.particleX[j] - (this.particleFrame[j] < 3 ? this.particleFrame[j] : 4 - this.particleFrame[j]) * 33, this.particleY[j], Graphics.TOP | Graphics.LEFT);
        // Once past 5 + 4·j frames, a particle respawns at a new spot from frame 0 with a 1 in 16
        // chance per paint, so higher indices stay hidden longer.
        if (++this.particleFrame[j] > 5 + (j << 2))
          if (0 == (ClubballGame.random.nextInt() & 0xFFFFFF) % 16)
          {
            this.particleX[j] = (ClubballGame.random.nextInt() & 0xFFFFFF) % 95;
            this.particleY[j] = (ClubballGame.random.nextInt() & 0xFFFFFF) % 97;
            this.particleFrame[j] = 0;
          }
      }
      g.setClip(0, 0, 128, 128);
      break;
    case 3:
      g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      for (j = 0; j < 5; j++)
      {
        // The selected rank is hidden on every other 200 ms pass, which makes it blink.
        if ((j != this.selected) || (!this.blink))
          g.drawString("" + this.game.topScores[j], 64, y, Graphics.TOP | Graphics.HCENTER);
        y += 14;
      }
      g.drawImage(this.logo, 64, 120, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  public void show()
  {
    startMenu(-1);
  }

  public void startMenu(int rank)
  {
    this.selected = rank;
    // If a thread is already running, only the rank changes; run chooses its branch from selected
    // when it starts.
    if (this.thread == null)
    {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  public void finish()
  {
    this.done = true;
  }

  public void setCommandListener(CommandListener listener)
  {
    this.commandListener = listener;
  }

  public void keyPressed(int keyCode)
  {
    Command command;
    if ((command = (Command)this.commandMap.get(new Integer(keyCode))) != null)
      if (this.commandListener != null)
        this.commandListener.commandAction(command, this);
  }

  public void bindKey(Command command, int keyCode)
  {
    this.commandMap.put(new Integer(keyCode), command);
  }
}
