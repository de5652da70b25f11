/*
 * Walks the menu's jobs on a fresh MIDlet: the splash and the main menu, the stored high scores,
 * the three help pages and Exit. Tests move between screens through menu selections, commands and
 * key presses sent by reflection, and wait for each new screen with shows.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// The jobs around the menu: start, high scores, help and exit.
public class StartTest
{
  private Phone phone;

  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }

  @Test
  public void startShowsTheSplashThenTheMainMenu() throws Exception
  {
    this.phone = Phone.start();
    this.phone.shows("ClubballGame", null);
    // The splash is drawn by ClubballGame with screen set to 10.
    assertEquals(10, Phone.getInt(this.phone.game, "screen"));
    List menu = (List) Phone.get(this.phone.game, "mainMenu");
    // The main menu replaces the splash by itself within 6 seconds.
    Phone.waitFor(() -> this.phone.current() == menu, 6000);
    assertEquals(3, menu.size());
    assertEquals(this.phone.text("startMenuItem"), menu.getString(0));
    assertEquals(this.phone.text("highScoresMenuItem"), menu.getString(1));
    assertEquals(this.phone.text("helpMenuItem"), menu.getString(2));
    assertEquals("Exit", ((javax.microedition.lcdui.Command) Phone.get(this.phone.game, "exitCommand")).getLabel());
  }

  @Test
  public void highScoresShowTheStoredScoresAndGoBack() throws Exception
  {
    this.phone = Phone.start();
    int[] stored = { 9000, 7000, 5000, 3000, 1000 };
    for (int score : stored)
      Phone.call(this.phone.game, "insertHighScore", score);
    this.phone.stop();
    // The restart reads the scores back from the record store that the previous run filled.
    this.phone = this.phone.restart();
    this.phone.select(this.phone.text("highScoresMenuItem"));
    Object screen = this.phone.shows("MenuScreen", null);
    assertTrue(java.util.Arrays.equals(stored, (int[]) Phone.get(this.phone.game, "topScores")));
    Phone.waitFor(() -> Phone.getInt(screen, "state") == 2, 6000);
    // Once the scores screen reaches state 2, key code -7 returns to the menu list.
    Phone.call(screen, "keyPressed", -7);
    this.phone.shows(List.class.getName(), screen);
  }

  @Test
  public void helpGoesThroughItsThreePages() throws Exception
  {
    this.phone = Phone.start();
    this.phone.select(this.phone.text("helpMenuItem"));
    Object next = Phone.get(this.phone.game, "nextCommand");
    Object back = Phone.get(this.phone.game, "backCommand");
    Displayable controls = this.phone.shows(Form.class.getName(), null);
    String keys = ((StringItem) ((Form) controls).get(0)).getText();
    // The key labels fill tokens %0U and %1U of the controls text.
    assertTrue(keys, keys.startsWith("1: left flipper\n3: right flipper\n"));
    this.phone.command(next, controls);
    Displayable tutorial = this.phone.shows("GameScreen", controls);
    // The tutorial page must reach renderState 1, and its ball must then move on its own.
    Phone.waitFor(() -> Phone.getInt(tutorial, "renderState") == 1, 8000);
    int ballY = Phone.getInt(tutorial, "ballY");
    Phone.waitFor(() -> Phone.getInt(tutorial, "ballY") != ballY, 2000);
    // Key code -5 leaves the tutorial for the instructions form and stops the tutorial screen.
    Phone.call(tutorial, "keyPressed", -5);
    Displayable instructions = this.phone.shows(Form.class.getName(), tutorial);
    assertTrue((Boolean) Phone.get(tutorial, "stopped"));
    this.phone.command(back, instructions);
    Displayable again = this.phone.shows("GameScreen", instructions);
    Phone.call(again, "keyPressed", -7);
    this.phone.command(back, this.phone.shows(Form.class.getName(), again));
    // Back goes from the instructions to the tutorial, then -7 and Back lead from the controls
    // form to the menu list.
    this.phone.shows(List.class.getName(), null);
  }

  @Test
  public void exitEndsTheMidlet() throws Exception
  {
    this.phone = Phone.start();
    List menu = this.phone.menu();
    this.phone.command(Phone.get(this.phone.game, "exitCommand"), menu);
    assertTrue((Boolean) Phone.get(this.phone.midlet, "destroyed"));
    // After Exit, the emulator's current MIDlet is no longer this one and the audio manager's
    // thread is cleared.
    assertNotSame(this.phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    assertNull(Phone.get(Phone.get(this.phone.game, "audioManager"), "thread"));
  }
}
