// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
// members this game calls. DirectUtils hands out an implementation that draws on a MIDP Graphics.
package com.nokia.mid.ui;

public interface DirectGraphics {
   void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

   void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

   void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

   void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

   void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
