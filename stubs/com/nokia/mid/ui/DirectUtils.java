/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves.
 * The game only asks for the direct graphics and draws through MIDP's own
 * Graphics, so the Graphics it gives is handed back as it is.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
  public static Graphics getDirectGraphics(Graphics graphics)
  {
    return graphics;
  }
}
