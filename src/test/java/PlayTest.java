/*
 * Plays through the opening of a game and the rules of single table objects. Each test starts the
 * MIDlet. Most tests launch the ball, leave to the menu, place the ball with a position and
 * velocity, resume and wait for a score, a lamp or a ball position to change. lampRules calls
 * hitTarget directly, and the last two tests reach the audio manager and the texts without
 * playing.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// New game, launch and play: the ball, target lines, bumpers, flippers and lamp rules.
public class PlayTest
{
  private Phone phone;
  private Object game;

  @Before
  public void launch() throws Exception
  {
    this.phone = Phone.start();
    this.game = this.phone.game;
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

  @Test
  public void newGameWaitsForTheLaunchKeyThenSendsTheBallUpTheLane() throws Exception
  {
    this.phone.select(this.phone.text("startMenuItem"));
    Phone.waitFor(() -> get("gameState") == 110, 3000);
    assertEquals(3, get("lives"));
    assertEquals(0, get("score"));
    int startY = get("ballY");
    // Before the launch, key 4 (code 52) changes neither the state nor the ball.
    this.phone.key(52);
    Thread.sleep(200);
    assertEquals(110, get("gameState"));
    assertEquals(startY, get("ballY"));
    this.phone.key(53);
    // Positions carry 10 fraction bits, so 100 << 10 is 100 pixels up the lane.
    Phone.waitFor(() -> get("ballY") < startY - (100 << 10), 3000);
    // Launching sets every ball saver of group 9 to 8.
    for (int[] saver : this.phone.lamps()[9])
      assertEquals(8, saver[3]);
  }

  @Test
  public void aTargetLineScoresAndLightsItsLamp() throws Exception
  {
    this.phone.launch();
    this.phone.hold();
    // Velocities use the same fixed point: 2048 and -4096 are 2 and -4 pixels a step, up and to
    // the right.
    this.phone.place(80, 161, 2048, -4096);
    this.phone.resume(48);
    Phone.waitFor(() -> get("score") > 0, 2000);
    assertEquals(200, get("score"));
    assertEquals(1, this.phone.lamps()[7][0][3]);
  }

  @Test
  public void aBumperGivesPendingPointsAndLights() throws Exception
  {
    this.phone.launch();
    this.phone.hold();
    this.phone.place(48, 56, 0, 1024);
    this.phone.resume(48);
    Phone.waitFor(() -> get("pendingPoints") > 0, 2000);
    // A bumper's 100 points go to pendingPoints, not to score, and its lamp in group 18 goes to
    // state 2.
    assertEquals(100, get("pendingPoints"));
    assertEquals(0, get("score"));
    assertEquals(2, this.phone.lamps()[18][0][3]);
  }

  @Test
  public void aFlipperBatsTheBallLyingOnIt() throws Exception
  {
    this.phone.launch();
    this.phone.hold();
    this.phone.place(66, 295, 0, 0);
    this.phone.resume(49);
    // Resuming with key 1 (code 49) presses the left flipper, which must then lift the ball above
    // y 250.
    assertTrue(((boolean[]) Phone.get(this.game, "flipperDown"))[0]);
    Phone.waitFor(() -> get("ballY") < 250 << 10, 2000);
    Phone.call(this.game, "keyReleased", 49);
    Phone.waitFor(() -> !((boolean[]) Phone.get(this.game, "flipperDown"))[0], 2000);
  }

  @Test
  public void lampRules() throws Exception
  {
    this.phone.launch();
    this.phone.hold();
    int[][][] lamps = this.phone.lamps();
    // The three top lanes light the next multiplier lamp, then go out.
    for (int lane = 0; lane < 3; lane++)
      Phone.call(this.game, "hitTarget", 0, lane);
    assertEquals(1, lamps[11][0][3]);
    assertEquals(0, lamps[11][1][3]);
    for (int[] lane : lamps[0])
      assertEquals(0, lane[3]);
    assertEquals(500 * 3 + 2000, get("score"));
    // A lit lane is not scored twice.
    Phone.call(this.game, "hitTarget", 0, 0);
    Phone.call(this.game, "hitTarget", 0, 0);
    assertEquals(500 * 4 + 2000, get("score"));
    // The five group-1 targets start the bumper timer; bumpers then pay more.
    for (int target = 0; target < 5; target++)
      Phone.call(this.game, "hitTarget", 1, target);
    // Completing group 1 sets bumperTimer to 900, bumperLevel to 1 and each group-1 target's state
    // to 10.
    assertEquals(900, get("bumperTimer"));
    assertEquals(1, get("bumperLevel"));
    for (int[] target : lamps[1])
      assertEquals(10, target[3]);
    this.phone.place(48, 56, 0, 1024);
    this.phone.resume(48);
    Phone.waitFor(() -> get("pendingPoints") > 0, 2000);
    // The same bumper placement that paid 100 above now pays 500.
    assertEquals(500, get("pendingPoints"));
  }

  @Test
  public void aLowerSoundIsDroppedWhileAHigherOnePlays() throws Exception
  {
    Object sounds = Phone.get(this.game, "audioManager");
    // Waits until nothing plays, so the first effect starts at once.
    Phone.waitFor(() -> Phone.get(sounds, "currentPlayer") == null, 3000);
    Phone.call(sounds, "playSoundEffect", 0);
    Phone.call(sounds, "playSoundEffect", 6);
    assertEquals(0, Phone.getInt(sounds, "currentSoundIndex"));
    // Stopping sound 0 fires its listener's stop event, which clears currentSoundIndex to -1;
    // effect 6 can then play.
    Phone.call(((Object[]) Phone.get(sounds, "sounds"))[0], "stop");
    assertEquals(-1, Phone.getInt(sounds, "currentSoundIndex"));
    Phone.call(sounds, "playSoundEffect", 6);
    assertEquals(6, Phone.getInt(sounds, "currentSoundIndex"));
  }

  // formatText throws where a text lacks the token for its value.
  @Test
  public void everyTextShownWithAValueHoldsItsToken() throws Exception
  {
    String[] withValue = { "livesLabel", "pointsLabel", "timerLabel", "jackpotLevelMessage", "jackpotLabel",
      "jackpotHitsLeftMessage", "bumperLevelMessage", "scoreLabel", "fireHint", "multiplierText", "loopMessage",
      "comboMessage" };
    for (String name : withValue)
      assertTrue(name, this.phone.text(name).contains("%U"));
    // The controls help carries a token for each of its seven keys, %0U to %6U.
    for (int i = 0; i < 7; i++)
      assertTrue(this.phone.text("controlsHelp").contains("%" + i + "U"));
  }
}
