/*
 * Types key sequences on the help's tutorial page while a game is paused, and checks that the
 * flags, lives, timer and lamps of that game change. It then returns to the game to see that the
 * changed state holds in play: the ball rises and a drained ball costs no life.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The key sequences typed on the tutorial page take effect in the game under way.
public class TutorialTest
{
  private Phone phone;

  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }

  @Test
  public void keySequencesTakeEffectInTheGame() throws Exception
  {
    this.phone = Phone.start();
    Object game = this.phone.game;
    this.phone.launch();
    this.phone.hold();
    this.phone.select(this.phone.text("helpMenuItem"));
    javax.microedition.lcdui.Displayable controls = this.phone.shows(javax.microedition.lcdui.Form.class.getName(), null);
    this.phone.command(Phone.get(game, "nextCommand"), controls);
    Object tutorial = this.phone.shows("GameScreen", controls);
    // Key codes are sent one at a time; only the combined result of the five sequences is checked.
    int[][] sequences = {
      { 53, 52, 56, 52, 54, 52 },
      { 53, 56, 53, 52, 56, 55, 54 },
      { 55, 53, 50, 57, 54, 50, 54 },
      { 51, 50, 54, 50, 51, 54, 54 },
      { 53, 50, 50, 53, 55, 54, 56 } };
    for (int[] sequence : sequences)
      for (int key : sequence)
        Phone.call(tutorial, "keyPressed", key);
    assertTrue((Boolean) Phone.get(game, "invincible"));
    assertEquals(4, Phone.getInt(game, "lives"));
    assertTrue((Boolean) Phone.get(game, "boostEnabled"));
    assertEquals(900, Phone.getInt(game, "bumperTimer"));
    int[][][] lamps = this.phone.lamps();
    for (int group = 3; group <= 6; group++)
      for (int[] lamp : lamps[group])
        assertEquals(1, lamp[3]);
    // Lamp groups 3 to 6 all light, and lamp 12 goes to state 6.
    assertEquals(6, lamps[12][0][3]);
    // Back to the menu and on with the game: boost lifts the ball, invincible keeps a drained ball.
    Phone.call(tutorial, "keyPressed", -7);
    this.phone.command(Phone.get(game, "backCommand"), this.phone.shows(javax.microedition.lcdui.Form.class.getName(), tutorial));
    this.phone.shows(javax.microedition.lcdui.List.class.getName(), null);
    this.phone.place(75, 150, 0, 0);
    this.phone.resume(53);
    // Resumed with key 5 (code 53), a ball placed at rest at y 150 must rise above y 140.
    Phone.waitFor(() -> Phone.getInt(game, "ballY") < 140 << 10, 2000);
    this.phone.hold();
    for (int[] saver : lamps[9])
      saver[3] = 0;
    this.phone.place(86, 316, 0, 0);
    this.phone.resume(48);
    Phone.waitFor(() -> this.phone.state() == 140, 2000);
    // With the savers cleared, the drain still reaches state 140 and lives stay at 4.
    assertEquals(4, Phone.getInt(game, "lives"));
  }
}
