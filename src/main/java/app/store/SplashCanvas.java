package app.store;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the splash text, centred per line, while mode is 0; other modes paint nothing.
 */
public class SplashCanvas extends Canvas {
   private boolean inverted;
   private boolean demo;
   private int mode = 0;

   public SplashCanvas(boolean inverted, boolean demo) {
      this.inverted = inverted;
      this.demo = demo;
   }

   protected void paint(Graphics graphics) {
      if (this.mode == 0) {
         this.drawSplash(graphics);
      }

   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   private void drawSplash(Graphics graphics) {
      int width = this.getWidth();
      int height = this.getHeight();
      short spacing = 2;
      // White background, black text; inverted switches text to blue and red.
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, width, height);
      graphics.setColor(0);
      // Monospace, bold, large.
      Font font = Font.getFont(32, 1, 16);
      graphics.setFont(font);
      if (this.inverted) {
         graphics.setColor(255);
      }

      // Each line is centred by its own font's string width; a string wider than the screen gives
      // a negative x and is clipped.
      int textWidth = font.stringWidth("MobileSafe");
      int lineHeight = font.getHeight();
      int x = (width - textWidth) / 2;
      int y = spacing;
      // Anchor 20 is TOP|LEFT, so y is the top of each line.
      graphics.drawString("MobileSafe", x, y, 20);
      y += lineHeight + spacing;
      // Proportional, italic, small.
      font = Font.getFont(64, 2, 8);
      graphics.setFont(font);
      if (this.demo) {
         textWidth = font.stringWidth("demo");
      } else {
         textWidth = font.stringWidth("by");
      }

      lineHeight = font.getHeight();
      x = (width - textWidth) / 2;
      if (this.inverted) {
         graphics.setColor(16711680);
      }

      if (this.demo) {
         graphics.drawString("demo", x, y, 20);
      } else {
         graphics.drawString("by", x, y, 20);
      }

      y += lineHeight + spacing;
      // Proportional, underlined, medium.
      font = Font.getFont(64, 4, 0);
      graphics.setFont(font);
      textWidth = font.stringWidth("Widefield");
      lineHeight = font.getHeight();
      x = (width - textWidth) / 2;
      if (this.inverted) {
         graphics.setColor(255);
      }

      graphics.drawString("Widefield", x, y, 20);
      y = y + lineHeight + spacing;
      font = Font.getFont(64, 4, 0);
      graphics.setFont(font);
      textWidth = font.stringWidth("Computing");
      lineHeight = font.getHeight();
      x = (width - textWidth) / 2;
      graphics.drawString("Computing", x, y, 20);
      // The final y is unused; it only keeps the line-advance pattern uniform.
      y = y + lineHeight + spacing;
   }
}
