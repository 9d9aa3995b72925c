// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: its
// DirectGraphics draws with MIDP 2.0 calls on the Graphics it is given. Pixels are 16-bit
// ARGB 4444 (format 4444), the only format this game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            if (width <= 0 || height <= 0) {
               return;
            }

            // 8192 flips left-right, 16384 top-bottom, and 180 turns half round (both flips)
            boolean flipX = (manipulation & 8192) != 0 || manipulation == 180;
            boolean flipY = (manipulation & 16384) != 0 || manipulation == 180;
            int[] rgb = new int[width * height];

            for (int row = 0; row < height; ++row) {
               for (int column = 0; column < width; ++column) {
                  int p = pixels[offset + (flipY ? height - 1 - row : row) * scanlength + (flipX ? width - 1 - column : column)];
                  int argb = 0;
                  for (int shift = 0; shift < 16; shift += 4) {
                     argb |= (p >> shift & 15) * 17 << (shift << 1);
                  }
                  rgb[row * width + column] = transparency ? argb : argb | 0xff000000;
               }
            }

            // Graphics.drawRGB of this host ignores the translation; drawImage keeps it.
            g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, 20);
         }

         public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
            int[] rgb = new int[width * height];
            Image screen;
            try {
               // The host's screen Graphics hands out the image it draws on. It is asked by name,
               // since the MIDlet's class loader holds a copy of the host's interface of its own.
               screen = (Image) g.getClass().getMethod("getImage").invoke(g);
            } catch (Exception e) {
               return;
            }
            screen.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);

            for (int row = 0; row < height; ++row) {
               for (int column = 0; column < width; ++column) {
                  int argb = rgb[row * width + column];
                  int p = 0;
                  // each 8-bit channel rounds to the nearest 4-bit value
                  for (int shift = 0; shift < 16; shift += 4) {
                     p |= ((argb >>> (shift << 1) & 255) + 8) / 17 << shift;
                  }
                  pixels[offset + row * scanlength + column] = (short) p;
               }
            }
         }

         public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            // a fan of triangles from the first point, which fills the convex shapes drawn here
            for (int i = 1; i < nPoints - 1; ++i) {
               this.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i], yPoints[yOffset + i], xPoints[xOffset + i + 1], yPoints[yOffset + i + 1], argbColor);
            }
         }

         public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int color = g.getColor();
            g.setColor(argbColor & 0xffffff);
            for (int i = 0; i < nPoints; ++i) {
               int next = (i + 1) % nPoints;
               g.drawLine(xPoints[xOffset + i], yPoints[yOffset + i], xPoints[xOffset + next], yPoints[yOffset + next]);
            }
            g.setColor(color);
         }

         public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
            int color = g.getColor();
            g.setColor(argbColor & 0xffffff);
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
            g.setColor(color);
         }
      };
   }
}
