/*
 * Holds the game's texts in one fixed array, where a text's id is its index, and returns them
 * through get; tokens %U and %0U to %6U mark where values go.
 */
package com.nokia.mid.appl.tpin;

// The game's text table. %U stands for one value; %0U to %6U for several.
public class Texts
{
  /**
   * Entries are found only by position, so none may be removed or reordered; empty entries keep
   * the later ids in place. Entry 0 carries seven tokens, %0U to %6U, and entry 1 and entry 16
   * hold the same string.
   */
  private static final String[] texts = {
    /* 0 */ "%0U: left flipper\n%1U: right flipper\n%2U: launch the ball\n%3U, %4U, %5U, %6U: nudge the table",
    /* 1 */ "Clubball",
    /* 2 */ "Keep the ball in play with the flippers. Nudge the table to steer it, but nudge too often and the table tilts.",
    /* 3 */ "Light lanes, targets and lamps for points, bonus multipliers, ball savers and extra balls. Bumper points are counted when the ball drains.",
    /* 4 */ "Last ball",
    /* 5 */ "",
    /* 6 */ "Ball saver lamp lit!",
    /* 7 */ "Ball saver lit!",
    /* 8 */ "Balls: %U",
    /* 9 */ "Bonus: %U",
    /* 10 */ "Left inlane lit",
    /* 11 */ "Right inlane lit",
    /* 12 */ "Special lit!",
    /* 13 */ "Special!",
    /* 14 */ "Extra ball lit!",
    /* 15 */ "Extra ball!",
    /* 16 */ "Clubball",
    /* 17 */ "Jackpot time!",
    /* 18 */ "Points go to the jackpot",
    /* 19 */ "Time: %U",
    /* 20 */ "Jackpot level %U",
    /* 21 */ "Jackpot grows faster",
    /* 22 */ "Jackpot time over",
    /* 23 */ "Jackpot: %U",
    /* 24 */ "%U more for the jackpot",
    /* 25 */ "Jackpot!",
    /* 26 */ "Light the other lamps",
    /* 27 */ "Top lane lit!",
    /* 28 */ "Bumper frenzy!",
    /* 29 */ "Bumpers score more",
    /* 30 */ "Bumper level %U",
    /* 31 */ "Bumpers score even more",
    /* 32 */ "Bumper frenzy over",
    /* 33 */ "",
    /* 34 */ "Lamp lit!",
    /* 35 */ "",
    /* 36 */ "Lamp ready",
    /* 37 */ "Score: %U",
    /* 38 */ "%U to launch",
    /* 39 */ "Ball saved!",
    /* 40 */ "Bonus x%U",
    /* 41 */ "Loop %U",
    /* 42 */ "TILT",
    /* 43 */ "Combo %U",
    /* 44 */ "Careful!",
    /* 45 */ "Back",
    /* 46 */ "Continue",
    /* 47 */ "",
    /* 48 */ "Exit",
    /* 49 */ "",
    /* 50 */ "High scores",
    /* 51 */ "",
    /* 52 */ "Help",
    /* 53 */ "Help",
    /* 54 */ "New game",
    /* 55 */ "More",
    /* 56 */ "Done",
    /* 57 */ "",
    /* 58 */ ""
  };

  public static String get(int id)
  {
    // There is no bounds check: an id below 0 or above 58 throws ArrayIndexOutOfBoundsException.
    return texts[id];
  }
}
