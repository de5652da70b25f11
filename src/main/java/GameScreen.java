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
  private final int[][] keySequences = { { 53, 52, 56, 52, 54, 52 }, { 53, 56, 53, 52, 56, 55, 54 }, { 55, 53, 50, 57, 54, 50, 54 }, { 51, 50, 54, 50, 51, 54, 54 }, { 53, 50, 50, 53, 55, 54, 56 } };
  private int[] keyHistory = new int[10];
  private int renderState = 0;
  private int originX;
  private int originY;
  private int ballX;
  private int ballY;
  private int shakeX;
  private int shakeY;
  private boolean[] buttonPressed = new boolean[2];
  private ClubballGame engine;
  private boolean stopped;
  private Image background;
  private Image ballImage;
  private Image[][] spriteImages;
  private Image[] digitImages = new Image[2];
  private boolean[] litCells = new boolean[9];
  private Thread thread = null;
  private CommandListener commandListener = null;
  private Hashtable commandMap = new Hashtable();

  public GameScreen(ClubballGame paramClubballGame, Image paramImage1, Image paramImage2, Image[][] paramArrayOfImage)
  {
    this.engine = paramClubballGame;
    this.background = paramImage1;
    this.ballImage = paramImage2;
    this.spriteImages = paramArrayOfImage;
    setFullScreenMode(true);
  }

  public void run()
  {
    long l1;
    this.digitImages[0] = ClubballGame.loadImage("/num1.png");
    this.digitImages[1] = ClubballGame.loadImage("/num2.png");
    this.stopped = false;
    int i = 0;
    this.originX = 0;
    this.originY = 0;
    int j = 4096;
    while (!this.stopped)
    {
      int k;
      int m;
      long l2;
      switch (this.script[i][0])
      {
      case 0:
        int i0 = this.ballX = this.script[i][1] << 10;
        k = this.ballY = this.script[i][2] << 10;
        int i1 = this.script[i][3] - this.script[i][1] << 10;
        int i2 = this.script[i][4] - this.script[i][2] << 10;
        m = (int)ClubballGame.sqrtLong((long)i1 * i1 + (long)i2 * i2 >> 10);
        int n = m / j;
        int i3 = i1;
        int i4 = i2;
        i1 /= n;
        i2 /= n;
        l2 = System.currentTimeMillis();
        while ((l1 = System.currentTimeMillis() - l2) < m * 12 >> 10)
        {
          this.renderState = 1;
          repaint();
          serviceRepaints();
          Thread.yield();
          this.ballX = (i0 + (int)l1 * i3 / (m * 12 >> 10));
          this.ballY = (k + (int)l1 * i4 / (m * 12 >> 10));
        }
        break;
      case 1:
        if (this.script[i][1] == 32)
          this.buttonPressed[0] = true;
        else if (this.script[i][1] == 33)
          this.buttonPressed[1] = true;
        break;
      case 2:
        if (this.script[i][1] == 32)
          this.buttonPressed[0] = false;
        else if (this.script[i][1] == 33)
          this.buttonPressed[1] = false;
        break;
      case 3:
        this.originX = this.script[i][1];
        this.originY = this.script[i][2];
        break;
      case 4:
        j = this.script[i][1];
        break;
      case 5:
        this.renderState = 2;
        l2 = System.currentTimeMillis();
        l1 = this.script[i][1];
        repaint();
        serviceRepaints();
        Thread.yield();
        while (!this.stopped && System.currentTimeMillis() < l2 + l1)
        {
          try
          {
            Thread.sleep(100L);
          }
          catch (Exception localException1)
          {
          }
        }
        break;
      case 7:
        for (k = 1; k < this.script[i].length; k++)
          this.litCells[(this.script[i][k] - 1)] = false;
        break;
      case 6:
        for (k = 1; k < this.script[i].length; k++)
          this.litCells[(this.script[i][k] - 1)] = true;
        break;
      case 9:
        this.renderState = 4;
        l2 = System.currentTimeMillis();
        while ((l1 = System.currentTimeMillis() - l2) < 1000L)
        {
          m = (int)((1000L - l1) / 30L) & 0xF;
          m = m > 8 ? 16 - m : m;
          int i5 = this.script[i][1];
          this.shakeX = (this.originX + (i5 == 32 ? -m : i5 == 33 ? m : 0));
          this.shakeY = (this.originY + (i5 == 30 ? -m : i5 == 31 ? m : 0));
          repaint();
          serviceRepaints();
          Thread.yield();
        }
        break;
      case 8:
        this.renderState = 3;
        l2 = System.currentTimeMillis();
        l1 = this.script[i][1];
        boolean i6 = true;
        while (!this.stopped && System.currentTimeMillis() < l2 + l1)
        {
          for (int i7 = 2; i7 < this.script[i].length; i7++)
            this.litCells[(this.script[i][i7] - 1)] = i6;
          i6 = (System.currentTimeMillis() / 100L & 1L) == 0L;
          repaint();
          serviceRepaints();
        }
        for (m = 2; m < this.script[i].length; m++)
          this.litCells[(this.script[i][m] - 1)] = false;
        break;
      }
      i++;
      if (i >= this.script.length)
        i = 0;
    }
    this.digitImages[1] = null;
    this.digitImages[0] = null;
    System.gc();
  }

  public void paint(Graphics paramGraphics)
  {
    int i;
    switch (this.renderState)
    {
    case 1:
      paramGraphics.drawImage(this.background, this.originX, this.originY, 20);
      for (i = 0; i < 4; i++)
      {
        int j = this.buttonPressed[(i & 0x1)] ? 1 : 0;
        paramGraphics.drawImage(this.spriteImages[i][j], this.originX + ClubballGame.flipperOffsets[i][j][0], this.originY + ClubballGame.flipperOffsets[i][j][1], 20);
      }
      paramGraphics.drawImage(this.ballImage, (this.ballX >> 10) + this.originX, (this.ballY >> 10) + this.originY, 20);
      drawDigits(paramGraphics);
      break;
    case 2:
      paramGraphics.drawImage(this.background, this.originX, this.originY, 20);
      for (i = 0; i < 4; i++)
      {
        int j = this.buttonPressed[(i & 0x1)] ? 1 : 0;
        paramGraphics.drawImage(this.spriteImages[i][j], this.originX + ClubballGame.flipperOffsets[i][j][0], this.originY + ClubballGame.flipperOffsets[i][j][1], 20);
      }
      drawDigits(paramGraphics);
      break;
    case 3:
      paramGraphics.drawImage(this.background, this.originX, this.originY, 20);
      for (i = 0; i < 4; i++)
      {
        int j = this.buttonPressed[(i & 0x1)] ? 1 : 0;
        paramGraphics.drawImage(this.spriteImages[i][j], this.originX + ClubballGame.flipperOffsets[i][j][0], this.originY + ClubballGame.flipperOffsets[i][j][1], 20);
      }
      drawDigits(paramGraphics);
      break;
    case 4:
      paramGraphics.drawImage(this.background, this.shakeX, this.shakeY, 20);
      for (i = 0; i < 4; i++)
      {
        int j = this.buttonPressed[(i & 0x1)] ? 1 : 0;
        paramGraphics.drawImage(this.spriteImages[i][j], this.shakeX + ClubballGame.flipperOffsets[i][j][0], this.shakeY + ClubballGame.flipperOffsets[i][j][1], 20);
      }
    }
  }

  private void drawDigits(Graphics paramGraphics)
  {
    int i = 0;
    for (int j = 0; j < 3; j++)
    {
      for (int k = 0; k < 3; k++)
      {
        paramGraphics.setClip(19 + k * 30, 16 + (j == 2 ? 44 : j == 1 ? 23 : 0), 30, j == 1 ? 21 : 23);
        paramGraphics.drawImage(this.digitImages[(this.litCells[i] ? 0 : 1)], 19, this.litCells[i] ? 19 : 16, 20);
        i++;
      }
    }
    paramGraphics.setClip(0, 0, 128, 128);
  }

  public void start()
  {
    this.thread = new Thread(this);
    this.thread.start();
  }

  public void stop()
  {
    this.stopped = true;
    this.thread = null;
  }

  public void setCommandListener(CommandListener paramCommandListener)
  {
    this.commandListener = paramCommandListener;
  }

  public void keyPressed(int paramInt)
  {
    for (int i = this.keyHistory.length - 1; i > 0; i--)
      this.keyHistory[i] = this.keyHistory[(i - 1)];
    this.keyHistory[0] = paramInt;
    // Check the most recent keys against each secret key sequence.
    for (int i = 0; i < 5; i++)
    {
      int j;
      for (j = this.keySequences[i].length - 1; (j >= 0) && (this.keyHistory[j] == this.keySequences[i][(this.keySequences[i].length - j - 1)]); j--);
      if (j < 0)
        this.engine.applyDebugAction(i);
    }
    Command localCommand;
    if ((localCommand = (Command)this.commandMap.get(new Integer(paramInt))) != null)
      if (this.commandListener != null)
        this.commandListener.commandAction(localCommand, this);
  }

  public void bindKey(Command paramCommand, int paramInt)
  {
    this.commandMap.put(new Integer(paramInt), paramCommand);
  }
}
