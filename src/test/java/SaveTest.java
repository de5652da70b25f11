/*
 * Covers both ways to resume a game: Continue from the menu within one run, and Continue after
 * Exit and a restart of the MIDlet in the same emulator, which keeps its record stores. The second
 * test sets score, jackpot and lamp states before exiting, then checks which of them the restored
 * game carries.
 */
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

// Leaving to the menu and Continue; saving on exit and Continue on the next start.
public class SaveTest
{
  private Phone phone;

  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }

  @Test
  public void continueResumesTheBallLeftMidGame() throws Exception
  {
    this.phone = Phone.start();
    Object game = this.phone.game;
    this.phone.launch();
    this.phone.hold();
    List menu = (List) this.phone.current();
    assertEquals(this.phone.text("continueMenuItem"), menu.getString(0));
    // Leaving play puts Continue first in the menu and the game in state 160.
    assertEquals(160, this.phone.state());
    int x = Phone.getInt(game, "ballX");
    int y = Phone.getInt(game, "ballY");
    this.phone.select(this.phone.text("continueMenuItem"));
    this.phone.shows("ClubballGame", menu);
    Thread.sleep(200);
    // Continue keeps state 160 and the ball where it was until a key is pressed; key 0 (code 48)
    // then moves the state to 120 and the ball moves.
    assertEquals(160, this.phone.state());
    assertEquals(x, Phone.getInt(game, "ballX"));
    assertEquals(y, Phone.getInt(game, "ballY"));
    assertEquals(3, Phone.getInt(game, "lives"));
    this.phone.press(48, () -> this.phone.state() == 120);
    Phone.waitFor(() -> Phone.getInt(game, "ballY") != y, 2000);
  }

  @Test
  public void exitSavesTheGameAndTheNextStartContinuesIt() throws Exception
  {
    this.phone = Phone.start();
    Object game = this.phone.game;
    this.phone.launch();
    this.phone.hold();
    Phone.set(game, "score", 12345);
    Phone.set(game, "jackpot", 678);
    int[][][] lamps = this.phone.lamps();
    lamps[3][1][3] = 1;
    lamps[12][0][3] = 6;
    lamps[7][0][3] = 1;
    // Exit from the menu saves the game before the MIDlet ends.
    this.phone.command(Phone.get(game, "exitCommand"), this.phone.current());
    this.phone = this.phone.restart();
    game = this.phone.game;
    List menu = this.phone.menu();
    assertEquals(this.phone.text("continueMenuItem"), menu.getString(0));
    this.phone.select(this.phone.text("continueMenuItem"));
    Object restored = game;
    Phone.waitFor(() -> Phone.getInt(restored, "gameState") == 110, 3000);
    assertEquals(12345, Phone.getInt(game, "score"));
    // After the restore, score, jackpot and lamp groups 3 and 12 keep their values, but lives drop
    // from 3 to 2 and lamp 7 goes back to 0.
    assertEquals(2, Phone.getInt(game, "lives"));
    assertEquals(678, Phone.getInt(game, "jackpot"));
    lamps = this.phone.lamps();
    assertEquals(1, lamps[3][1][3]);
    assertEquals(6, lamps[12][0][3]);
    assertEquals(0, lamps[7][0][3]);
    // Once loaded, the saved game is no longer there.
    assertFalse((Boolean) Phone.call(game, "hasSavedGame"));
  }
}
