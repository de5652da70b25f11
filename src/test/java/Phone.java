import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts Glamour in MicroEmulator's Headless mode, as the phone does, and reaches the game
// through reflection: its classes live in the emulator's MIDlet class loader.
class Phone
{
  MIDlet midlet;
  Object game;

  static Phone start() throws Exception
  {
    // Runs the MIDlet class Glamour in the emulator; its game field is read once it is current.
    Headless.main(new String[] { "Glamour" });
    return new Phone().attach();
  }

  // Starts the MIDlet again in the same emulator, which keeps its record stores.
  Phone restart() throws Exception
  {
    Object emulator = MIDletBridge.getMicroEmulator();
    // initMIDlet(true) creates a fresh MIDlet with a new game object, so callers must use the
    // returned Phone.
    emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
    return new Phone().attach();
  }

  private Phone attach() throws Exception
  {
    this.midlet = MIDletBridge.getCurrentMIDlet();
    assertTrue("Glamour runs", this.midlet.getClass().getName().equals("Glamour"));
    this.game = get(this.midlet, "game");
    return this;
  }

  void stop() throws Exception
  {
    // destroyApp is sent only when the MIDlet has not already ended, as it has after an Exit
    // command.
    if (!(Boolean) get(this.midlet, "destroyed"))
      MIDletBridge.getMIDletAccess(this.midlet).destroyApp(true);
  }

  Displayable current()
  {
    return Display.getDisplay(this.midlet).getCurrent();
  }

  // Waits until the display shows a screen of that class other than the one given.
  Displayable shows(String className, Object before) throws Exception
  {
    // before is compared by identity. With null, any screen of that class passes, including the
    // one already shown.
    waitFor(() -> current() != before && current() != null && current().getClass().getName().equals(className), 3000);
    return current();
  }

  // Skips the splash with a key press and waits for the main menu.
  List menu() throws Exception
  {
    List menu = (List) get(this.game, "mainMenu");
    // Key 0 skips the splash. When the menu already shows, no key is sent.
    if (current() != menu)
    {
      key(48);
      waitFor(() -> current() == menu, 3000);
    }
    return menu;
  }

  void select(String item) throws Exception
  {
    List menu = menu();
    for (int i = 0; i < menu.size(); i++)
      if (menu.getString(i).equals(item))
      {
        menu.setSelectedIndex(i, true);
        // Hands the List's select command to the game, as the device does when an item is chosen.
        command(List.SELECT_COMMAND, menu);
        return;
      }
    throw new AssertionError("no menu item " + item);
  }

  void command(Object command, Displayable on) throws Exception
  {
    call(this.game, "commandAction", command, on);
  }

  void key(int code) throws Exception
  {
    // Both halves are sent, so the game never sees the key as held.
    call(this.game, "keyPressed", code);
    call(this.game, "keyReleased", code);
  }

  // Presses a key again until the game shows that it took it.
  void press(int code, BooleanSupplier taken) throws Exception
  {
    // Only keyPressed is sent, so the key stays held for the game until a keyReleased. At most 20
    // tries of 200 ms, about 4 s.
    for (int i = 0; i < 20 && !taken.getAsBoolean(); i++)
    {
      call(this.game, "keyPressed", code);
      long end = System.currentTimeMillis() + 200;
      while (!taken.getAsBoolean() && System.currentTimeMillis() < end)
        Thread.sleep(10);
    }
    assertTrue("key " + code + " taken", taken.getAsBoolean());
  }

  int state()
  {
    return getInt(this.game, "gameState");
  }

  // New game, then key 5 launches the ball.
  void launch() throws Exception
  {
    select(text("startMenuItem"));
    waitFor(() -> state() == 110, 3000);
    // State 110 waits for the launch; key 5 moves it to 120, play.
    press(53, () -> state() == 120);
  }

  // Leaves to the menu: the game thread stops, so the ball can be placed.
  void hold() throws Exception
  {
    // The pause lets the game thread stop before the test writes the ball.
    press(-7, () -> current() instanceof List);
    Thread.sleep(100);
  }

  /**
   * Positions are shifted left by 10 bits, so 86 becomes 88064. Speeds are stored as given,
   * unshifted.
   */
  void place(int x, int y, int velX, int velY) throws Exception
  {
    set(this.game, "ballX", x << 10);
    set(this.game, "ballY", y << 10);
    set(this.game, "ballVelX", velX);
    set(this.game, "ballVelY", velY);
  }

  // Continue from the menu; the key given resumes play.
  void resume(int code) throws Exception
  {
    select(text("continueMenuItem"));
    shows("ClubballGame", null);
    // State 160 is the paused game; the key is pressed until play leaves it.
    press(code, () -> state() != 160);
  }

  int[][][] lamps() throws Exception
  {
    // This is the game's own array, so writes to it change the game.
    return (int[][][]) get(this.game, "objectStates");
  }

  // One of the game's texts, by the name of the field that holds it.
  String text(String field) throws Exception
  {
    return (String) get(this.game, field);
  }

  static void waitFor(BooleanSupplier condition, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean())
    {
      // The condition is checked before the deadline, so one already true never fails.
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static Object get(Object target, String name)
  {
    try
    {
      return field(target.getClass(), name).get(target);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  static void set(Object target, String name, Object value) throws Exception
  {
    field(target.getClass(), name).set(target, value);
  }

  static int getInt(Object target, String name)
  {
    // Any Number field reads as int; a long is cut to its low 32 bits.
    return ((Number) get(target, name)).intValue();
  }

  private static Field field(Class c, String name) throws Exception
  {
    // The first match from the class upward wins, so a subclass field hides a superclass field of
    // the same name.
    for (; c != null; c = c.getSuperclass())
      for (Field f : c.getDeclaredFields())
        if (f.getName().equals(name))
        {
          f.setAccessible(true);
          return f;
        }
    throw new NoSuchFieldException(name);
  }

  static Object call(Object target, String name, Object... args) throws Exception
  {
    for (Class c = target.getClass(); c != null; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterCount() == args.length)
        {
          m.setAccessible(true);
          // A method handle: Method.invoke would, after some calls, define an accessor
          // class in the MIDlet class loader, which can't load it.
          try
          {
            return MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
          }
          catch (Throwable e)
          {
            // Exceptions pass through as they are. Errors such as AssertionError come wrapped in a
            // RuntimeException.
            throw e instanceof Exception ? (Exception) e : new RuntimeException(e);
          }
        }
    throw new NoSuchMethodException(name);
  }
}
