/*
 * Checks how a ball ends: nudges that warn and then tilt, a lit ball saver that returns a drained
 * ball, and a last ball whose bonus count leads to the high-score entry. Before each test a game
 * is started, the ball is launched and play is left for the menu, so the game thread stops and
 * fields can be set by reflection. Each test places the ball, resumes with a key and waits for
 * gameState to reach an expected value. After each test the MIDlet is destroyed.
 */
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Nudge and tilt, ball savers, the bonus count, the next ball, game over and the high scores.
public class BallTest
{
  private Phone phone;
  private Object game;

  @Before
  public void launch() throws Exception
  {
    this.phone = Phone.start();
    this.game = this.phone.game;
    this.phone.launch();
    this.phone.hold();
  }

  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }

  private int get(String name)
  {
    return Phone.getInt(this.game, name);
  }

  private boolean queued(String message)
  {
    String[] queue = (String[]) Phone.get(this.game, "messageQueue");
    // subList limits the search to the first messageCount entries of the queue array.
    return Arrays.asList(queue).subList(0, get("messageCount")).contains(message);
  }

  private void saversOff() throws Exception
  {
    // Index 3 of a lamp entry holds its state; zeroing it for each entry of group 9 clears the
    // savers, so a drain costs a life.
    for (int[] saver : this.phone.lamps()[9])
      saver[3] = 0;
  }

  @Test
  public void nudgesWarnThenTiltUntilTheBallDrains() throws Exception
  {
    int[][][] lamps = this.phone.lamps();
    lamps[3][0][3] = 1;
    lamps[7][0][3] = 1;
    Phone.set(this.game, "launchTick", -1000);
    this.phone.place(75, 100, 0, 0);
    // Resuming with key 4 (code 52) is the first nudge: the ball, placed at rest, gains a leftward
    // velocity of at least 400.
    this.phone.resume(52);
    assertTrue(get("ballVelX") <= -400);
    // More nudges raise tiltTimer; above 60 the warning is queued, yet the table has not tilted.
    this.phone.press(52, () -> get("tiltTimer") > 60);
    assertTrue(queued(this.phone.text("shakeMessage")));
    assertFalse((Boolean) Phone.get(this.game, "tilted"));
    // Key 6 (code 54) is pressed until tilted is set; a tilt leaves every lamp of every group at
    // state 0.
    this.phone.press(54, () -> (Boolean) Phone.get(this.game, "tilted"));
    for (int[][] group : lamps)
      for (int[] lamp : group)
        assertEquals(0, lamp[3]);
    // While tilted, presses of key 1 (code 49) must leave the left flipper up.
    for (int i = 0; i < 3; i++)
    {
      this.phone.key(49);
      Thread.sleep(50);
    }
    assertFalse(((boolean[]) Phone.get(this.game, "flipperDown"))[0]);
    // The tilted ball is lost whatever the savers; the lane lamps come back.
    this.phone.hold();
    this.phone.place(86, 316, 0, 0);
    this.phone.resume(48);
    // State 130 follows the drain, and state 110, waiting for the next launch, must come within 15
    // seconds.
    Phone.waitFor(() -> get("gameState") == 130, 2000);
    assertEquals(2, get("lives"));
    assertFalse((Boolean) Phone.get(this.game, "tilted"));
    assertEquals(1, lamps[3][0][3]);
    assertEquals(0, lamps[7][0][3]);
    Phone.waitFor(() -> get("gameState") == 110, 15000);
  }

  @Test
  public void aLitBallSaverReturnsTheBall() throws Exception
  {
    // Right after launch each saver holds 8, so a ball at rest at (86, 316) drains with a saver
    // lit.
    this.phone.place(86, 316, 0, 0);
    this.phone.resume(48);
    Phone.waitFor(() -> get("gameState") == 140, 2000);
    assertTrue(queued(this.phone.text("ballSavedMessage")));
    assertEquals(3, get("lives"));
    // The save uses up saver 2 and leaves saver 0 at 8; lives stay 3.
    assertEquals(0, this.phone.lamps()[9][2][3]);
    assertEquals(8, this.phone.lamps()[9][0][3]);
    Phone.waitFor(() -> get("gameState") == 110, 3000);
  }

  @Test
  public void theLastBallCountsTheBonusThenEntersTheHighScores() throws Exception
  {
    saversOff();
    Phone.set(this.game, "lives", 1);
    Phone.set(this.game, "score", 500);
    Phone.set(this.game, "pendingPoints", 1000);
    // Lighting the first multiplier lamp doubles the pending points at the bonus count: 500 + 2 ×
    // 1000 = 2500, which becomes the top score.
    this.phone.lamps()[11][0][3] = 1;
    this.phone.place(86, 316, 0, 0);
    this.phone.resume(48);
    Phone.waitFor(() -> get("gameState") == 130, 2000);
    Phone.waitFor(() -> get("gameState") == 250, 15000);
    Object screen = this.phone.shows("MenuScreen", null);
    assertEquals(500 + 2 * 1000, get("score"));
    assertEquals(2500, ((int[]) Phone.get(this.game, "topScores"))[0]);
    assertEquals(0, Phone.getInt(screen, "selected"));
    // The entry screen reaches state 3 and its blink flag flips within a second; the main menu
    // then returns with New game, not Continue, as its first item.
    Phone.waitFor(() -> Phone.getInt(screen, "state") == 3, 2000);
    boolean blink = (Boolean) Phone.get(screen, "blink");
    Phone.waitFor(() -> (Boolean) Phone.get(screen, "blink") != blink, 1000);
    javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) this.phone.shows(javax.microedition.lcdui.List.class.getName(), screen);
    assertEquals(this.phone.text("startMenuItem"), menu.getString(0));
  }
}
