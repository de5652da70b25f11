import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuScreen extends Canvas implements Runnable
{
  private ClubballGame engine;
  private boolean done;
  private int state = 0;
  private int selected = -1;
  private int offset = 0;
  private Image background = null;
  private Image logo = null;
  private Image flare = null;
  private int[] particleX = new int[10];
  private int[] particleY = new int[10];
  private int[] particleFrame = new int[10];
  private boolean blink = false;
  public Thread thread = null;
  private CommandListener commandListener = null;
  private Hashtable commandMap = new Hashtable();

  public MenuScreen(ClubballGame paramClubballGame, boolean paramBoolean)
  {
    this.engine = paramClubballGame;
    setFullScreenMode(true);
    if (paramBoolean)
      paramClubballGame.playMusic(1);
  }

  public void run()
  {
    this.background = ClubballGame.loadImage("/hsbg.png");
    this.flare = ClubballGame.loadImage("/flare.png");
    this.logo = ClubballGame.loadImage("/hslogo.png");
    this.done = false;
    long l = System.currentTimeMillis();
    if (this.selected < 0)
    {
      this.state = 1;
      this.offset = 128;
      while ((this.offset >= -192) && (!this.done))
      {
        repaint();
        serviceRepaints();
        Thread.yield();
        this.offset = (128 - (int)(System.currentTimeMillis() - l) / 10);
      }
      for (int i = 0; i < this.particleX.length; i++)
      {
        this.particleX[i] = (0 + (ClubballGame.random.nextInt() & 0xFFFFFF) % 95);
        this.particleY[i] = (0 + (ClubballGame.random.nextInt() & 0xFFFFFF) % 97);
        this.particleFrame[i] = (0 + (ClubballGame.random.nextInt() & 0xFFFFFF) % 16);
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
        catch (Exception localException3)
        {
        }
      }
    }
    else
    {
      this.state = 3;
      long l2 = System.currentTimeMillis();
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
          catch (Exception localException1)
          {
          }
          if (l2 + 3000L < System.currentTimeMillis())
          {
            Command localCommand = (Command)this.commandMap.get(new Integer(-7));
            if ((this.commandListener != null) && (localCommand != null))
              this.commandListener.commandAction(localCommand, this);
            else
              this.done = true;
          }
        }
        catch (Exception localException2)
        {
          Thread.yield();
        }
    }
    this.engine.stopMusic();
    this.background = (this.flare = this.logo = null);
    System.gc();
    this.thread = null;
  }

  public void paint(Graphics paramGraphics)
  {
    int i = 16;
    int j;
    paramGraphics.setFont(Font.getFont(0, 0, 0));
    paramGraphics.setColor(16777215);
    switch (this.state)
    {
    case 1:
      paramGraphics.drawImage(this.background, 0, 0, 20);
      for (j = 0; j < 5; j++)
      {
        paramGraphics.drawString("" + this.engine.topScores[j], 64 + Math.max(0, this.offset + (j << 5)), i, 17);
        i += 14;
      }
      paramGraphics.drawImage(this.logo, 64 - Math.max(0, this.offset + 160), 120, 33);
      break;
    case 2:
      paramGraphics.drawImage(this.background, 0, 0, 20);
      for (j = 0; j < 5; j++)
      {
        paramGraphics.drawString("" + this.engine.topScores[j], 64, i, 17);
        i += 14;
      }
      paramGraphics.drawImage(this.logo, 64, 120, 33);
      for (j = 0; j < this.particleFrame.length; j++)
      {
        paramGraphics.setClip(this.particleX[j], this.particleY[j], 33, 31);
        paramGraphics.drawImage(this.flare, this.particleX[j] - (this.particleFrame[j] < 3 ? this.particleFrame[j] : 4 - this.particleFrame[j]) * 33, this.particleY[j], 20);
        if (++this.particleFrame[j] > 5 + (j << 2))
          if (0 == (ClubballGame.random.nextInt() & 0xFFFFFF) % 16)
          {
            this.particleX[j] = (0 + (ClubballGame.random.nextInt() & 0xFFFFFF) % 95);
            this.particleY[j] = (0 + (ClubballGame.random.nextInt() & 0xFFFFFF) % 97);
            this.particleFrame[j] = 0;
          }
      }
      paramGraphics.setClip(0, 0, 128, 128);
      break;
    case 3:
      paramGraphics.drawImage(this.background, 0, 0, 20);
      for (j = 0; j < 5; j++)
      {
        if ((j != this.selected) || (!this.blink))
          paramGraphics.drawString("" + this.engine.topScores[j], 64, i, 17);
        i += 14;
      }
      paramGraphics.drawImage(this.logo, 64, 120, 33);
    }
  }

  public void show()
  {
    startMenu(-1);
  }

  public void startMenu(int paramInt)
  {
    this.selected = paramInt;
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

  public void setCommandListener(CommandListener paramCommandListener)
  {
    this.commandListener = paramCommandListener;
  }

  public void keyPressed(int paramInt)
  {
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
