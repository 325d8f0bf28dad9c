/*
 * Converts a current/max value into a count of filled icon slots and renders that many heart or
 * wand icons side by side into a bitmap. The constructor sets the count once from the ratio, and
 * setPosition later replaces it directly in units.
 */
package com.calnofen.magicbattlelite;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class VitalityBar {
    public enum BarType {
        HEART,
        MAGIC
    }

    BarType type; // heart or magic
    int barLen; // maximum length of bar in units
    int barPos; // current bar position in units

    VitalityBar(BarType barType, int _barLen, int current, int max) {
        type = barType;
        barLen = _barLen;
        barPos = convertRatioToBarPos( current, max, barLen );
    }

    private int convertRatioToBarPos(int current, int max, int len) {
        int barPos = (current==max) ? len : 0;
        // Any positive value below max shows at least one icon. E.g. len 10 and max 100: current 1
        // gives 1, 50 gives 5, and 99 gives 10. Zero or less shows none.
        barPos = (current>0 && current<max) ? (((current-1)*len)/max)+1 : barPos;
        return barPos;
    }

    /**
     * Takes a unit count, not a value to scale, and does not clamp it; a count above barLen just
     * fills every slot.
     */
    public void setPosition( int currentPos ) {
        barPos = currentPos;
    }


    public Bitmap getVitalityBarImage( int width, int height, int margin ) {
        Bitmap barbm = DrawUtils.safeCreateBitmap( width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(barbm);

        int drawableResourceId = 0;                     // intent default behaviour is to do nothing
        switch ( type ) {
        case HEART:
            drawableResourceId = R.drawable.heart_icon;
            break;
        case MAGIC:
            drawableResourceId = R.drawable.wand_icon;
            break;
        }

        // barLen must be positive or this divides by zero. E.g. width 200 and barLen 10 give
        // 20-pixel slots, each icon inset by margin on every side, with any remainder width left
        // unused on the right.
        int framelen = width / barLen;
        for (int icons_drawn =0; icons_drawn<barLen; icons_drawn++) {
            int left = icons_drawn * framelen;
            // Only slots below barPos get an icon; the others are not drawn.
            if (barPos>icons_drawn) {
                DrawUtils.drawOnCanvas(canvas, drawableResourceId, left + margin, 0 + margin, framelen-(2*margin), height-(2*margin), 0xFF );
            }
        }
        return barbm;
    }
}
