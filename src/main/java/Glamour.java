/*
 * MIDlet entry point that creates the game and drives its lifecycle: it shows and starts the game
 * once, pauses it through hideNotify, and on destroy stops it, saves, releases audio and exits.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Glamour
  extends MIDlet
{
  private ClubballGame game;
  private boolean started = false;

  public Glamour()
  {
    this.game = new ClubballGame(this);
  }

  public void startApp()
  {
    // startApp runs again after each resume, so the flag keeps the game from being shown and
    // started twice.
    if (!this.started)
    {
      if (!this.game.usesLargeFont())
        DeviceControl.setLights(0, 100);
      Display.getDisplay(this).setCurrent(this.game);
      this.game.startGame();
      this.started = true;
    }
  }

  public void pauseApp()
  {
    if (this.game != null)
      this.game.hideNotify();
  }

  public void destroyApp(boolean unconditional)
  {
    this.game.stopGame();
    this.game.saveGame();
    this.game.audioManager.release();
    notifyDestroyed();
  }
}
