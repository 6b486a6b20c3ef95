/*
 * Draws a full-screen start screen of four centred text lines, each in its own font, stacked from
 * the top down. The constructor fixes whether the text is coloured and which word goes on the
 * second line. mode decides whether paint draws the screen at all.
 */
package app.store;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SplashCanvas extends Canvas {
   private boolean color;
   private boolean demo;
   /**
    * Any value but 0 makes paint draw nothing.
    */
   private int mode = 0;

   public SplashCanvas(boolean color, boolean demo) {
      this.color = color;
      this.demo = demo;
   }

   protected void paint(Graphics graphics) {
      if (this.mode == 0) {
         this.drawSplash(graphics);
      }

   }

   /**
    * repaint is not called here, so the new mode shows on the next paint that the system requests.
    */
   public void setMode(int mode) {
      this.mode = mode;
   }

   private void drawSplash(Graphics graphics) {
      int width = this.getWidth();
      int height = this.getHeight();
      // Gap in pixels above the first line and below each line.
      short spacing = 2;
      // White background, black text; on a colour display the text is blue and red.
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, width, height);
      graphics.setColor(0);
      Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
      graphics.setFont(font);
      if (this.color) {
         graphics.setColor(255);
      }

      int textWidth = font.stringWidth("MobileSafe");
      int lineHeight = font.getHeight();
      // Centres the line; for example, a 176-pixel screen and 100-pixel text give x = 38. Text
      // wider than the screen gives a negative x and is clipped on both sides.
      int x = (width - textWidth) / 2;
      int y = spacing;
      // y is the top of each line.
      graphics.drawString("MobileSafe", x, y, Graphics.TOP | Graphics.LEFT);
      y += lineHeight + spacing;
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
      graphics.setFont(font);
      // demo picks the word for the second line, and its width is measured before drawing so that
      // it is centred.
      if (this.demo) {
         textWidth = font.stringWidth("demo");
      } else {
         textWidth = font.stringWidth("by");
      }

      lineHeight = font.getHeight();
      x = (width - textWidth) / 2;
      if (this.color) {
         graphics.setColor(16711680);
      }

      if (this.demo) {
         graphics.drawString("demo", x, y, Graphics.TOP | Graphics.LEFT);
      } else {
         graphics.drawString("by", x, y, Graphics.TOP | Graphics.LEFT);
      }

      y += lineHeight + spacing;
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
      graphics.setFont(font);
      textWidth = font.stringWidth("Widefield");
      lineHeight = font.getHeight();
      x = (width - textWidth) / 2;
      if (this.color) {
         graphics.setColor(255);
      }

      graphics.drawString("Widefield", x, y, Graphics.TOP | Graphics.LEFT);
      y = y + lineHeight + spacing;
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
      graphics.setFont(font);
      textWidth = font.stringWidth("Computing");
      lineHeight = font.getHeight();
      x = (width - textWidth) / 2;
      graphics.drawString("Computing", x, y, Graphics.TOP | Graphics.LEFT);
      y = y + lineHeight + spacing;
   }
}
