/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, which no registry serves.
 * It makes no sound. After play() has returned, once a tone's length has
 * passed, or at once on stop(), it tells its listener that the sound has
 * stopped (event 1), as a phone does when a tone ends.
 */
package com.nokia.mid.sound;

public class Sound
{
  private static final long TONE_MILLIS = 300L;
  private SoundListener listener;
  private boolean playing;
  private int tone;

  public Sound(byte[] data, int type)
  {
  }

  public void setSoundListener(SoundListener listener)
  {
    this.listener = listener;
  }

  public void setGain(int gain)
  {
  }

  /**
   * Unlike Nokia's Sound, plays nothing and ignores loops.
   */
  public synchronized void play(int loops)
  {
    this.playing = true;
    final int tone = ++this.tone;
    new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(TONE_MILLIS);
        }
        catch (InterruptedException e)
        {
        }
        Sound.this.end(tone);
      }
    }.start();
  }

  public void stop()
  {
    this.end(-1);
  }

  // Ends the tone given, or any tone (-1): an earlier tone's timer leaves a later one playing.
  private void end(int tone)
  {
    synchronized (this)
    {
      if (!this.playing || (tone >= 0 && tone != this.tone))
        return;
      this.playing = false;
    }
    if (this.listener != null)
      this.listener.soundStateChanged(this, 1);
  }
}
