// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: draws through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // manipulation: 0x2000 flips left-right, 0x4000 flips top-bottom, 90/180/270 turn counter-clockwise
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        // Only single manipulation values are mapped here; a flip combined with a rotation, which
        // Nokia's API accepts, falls through and draws untransformed.
        switch (manipulation) {
            case 0x2000:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 0x4000:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
