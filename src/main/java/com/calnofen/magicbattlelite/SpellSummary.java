package com.calnofen.magicbattlelite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * SpellSummary creates graphical images of the player's spellbook as bitmaps.
 * 
 *
 */

public class SpellSummary {

	/**
	 * Get image showing 1 row of the spellbook, i.e. one set of spells at the specified level.
	 * @param player
	 * @param level
	 * @param bookWidth
	 * @param bookPageHeight
	 * @param margin
	 * @param highlight
	 * @param selectedLevel
	 * @return the row image
	 */
	public static Bitmap getSpellLevelSummaryImage(Player player, int level, int bookWidth, int bookPageHeight, int margin, boolean highlight, int selectedLevel)
	{
		//Create the bitmap
		Bitmap bitmap = DrawUtils.safeCreateBitmap(bookWidth, bookPageHeight, Bitmap.Config.ARGB_8888);
		
		//Setup a canvas to draw on
		Canvas canvas = new Canvas(bitmap);
		
		// The row is built in its own bitmap and copied at full size and full opacity (alpha 255).
		Bitmap rowBitmap = getSpellSummaryRowImage(player, level, bookWidth, bookPageHeight, margin, highlight, selectedLevel);
		DrawUtils.drawOnCanvas(canvas, rowBitmap, 0, 0, bookWidth, bookPageHeight, 255);
		
		return bitmap;
	}
	
	/**
	 * Get image of the whole spellbook (all levels of spell)
	 * @param player
	 * @param bookWidth
	 * @param bookPageHeight
	 * @param margin
	 * @return the spellbook image
	 */
	public static Bitmap getSpellLevelSummaryImage(Player player, int bookWidth, int bookPageHeight, int margin)
	{
		//Create the bitmap
		Bitmap bitmap = DrawUtils.safeCreateBitmap(bookWidth, bookPageHeight + 35, Bitmap.Config.ARGB_8888);
		
		//Setup a canvas to draw on
		Canvas canvas = new Canvas(bitmap);
		
        //Draw tab
		DrawUtils.drawOnCanvas(canvas, R.drawable.tab, bookWidth / 8 - (margin * 2), 0, 150, 35, 255);

        //Draw Title
		DrawUtils.drawTextOnCanvas(canvas, "Spellbook", (bookWidth / 8) + 5, 30, 25, Color.WHITE, 255);

		//Draw Row Images
		Bitmap rowBitmap;
		// 35 is the tab height, matching the extra 35 pixels added to the bitmap height and the
		// tab drawn 35 high.
		int disp = 35;
		// Levels 0 to 2 each get a third of the page height, with no highlight.
		rowBitmap = getSpellSummaryRowImage(player, 0, bookWidth, bookPageHeight / 3, margin, false, 0);
		DrawUtils.drawOnCanvas(canvas, rowBitmap, 0, 0 + disp, bookWidth, bookPageHeight / 3, 255);

		rowBitmap = getSpellSummaryRowImage(player, 1, bookWidth, bookPageHeight / 3, margin, false, 0);
		// Each row after the first is moved up by margin so neighbouring borders overlap; e.g.
		// page height 300, margin 5 puts rows at y 35, 130 and 225, each 100 high.
		DrawUtils.drawOnCanvas(canvas, rowBitmap, 0, (bookPageHeight / 3 - margin) + disp, bookWidth, bookPageHeight / 3, 255);
		
		rowBitmap = getSpellSummaryRowImage(player, 2, bookWidth, bookPageHeight / 3, margin, false, 0);
		DrawUtils.drawOnCanvas(canvas, rowBitmap, 0, (bookPageHeight / 3 - margin) * 2 + disp, bookWidth, bookPageHeight / 3, 255);
		
		return bitmap;
	}

	/**
	 * Return a single row of the spellbook image
	 * @param player
	 * @param level
	 * @param bookWidth
	 * @param bookPageHeight
	 * @param margin
	 * @param highlight
	 * @param selectedLevel
	 * @return the row image
	 */
	public static Bitmap getSpellSummaryRowImage(Player player, int level, int bookWidth, int bookPageHeight, int margin, boolean highlight, int selectedLevel)
	{
		//Create the bitmap
		Bitmap bitmap = DrawUtils.safeCreateBitmap(bookWidth, bookPageHeight, Bitmap.Config.ARGB_8888);
		
		//Setup a canvas to draw on
		Canvas canvas = new Canvas(bitmap);

		//Calculate the width of each spell cell
		int cellWidth = bookWidth / 8;
		
		//Calculate the x position of each cell
		int cellX;
		
		//Set the default image resource to be nothing
		int resImage = 0;
		
		//Iterate through each cell			
		for (int i = 0; i < 8; i++)
		{
			//Calculate where the x-axis of this cell starts
			cellX = i * cellWidth;		
			
			//See if there's a spell summary image that needs drawing (i.e. this spell's been learnt / not learnt)
			if (i == 0)
			{
				//Highlight the selected spell level, if required
				if (highlight && level == selectedLevel)
				{
					// The highlight border is drawn before the level icon so the icon sits on top
					// of it.
					DrawUtils.drawOnCanvas(canvas, R.drawable.red_border_bright_74x74, cellX, 0, cellWidth, bookPageHeight, 255);
				}
				
				//Draw the level icon
				resImage = 0;

				// Only levels 0 to 2 have icons; any other level leaves resImage at 0 and cell 0
				// shows no icon.
				if (level == 0)
					resImage = R.drawable.level_1_icon;
				if (level == 1)
					resImage = R.drawable.level_2_icon;
				if (level == 2)
					resImage = R.drawable.level_3_icon;
			}
			else
			{
				//Get the status of the given spell in the given level
				int spellNumber = i - 1;				
				
				//Get spell status
				Player.learnState spellStatus = player.getSpellStatus(level, spellNumber);
				
				//Draw a special symbol for non-purchased spells
				switch (spellStatus)
				{
					// resImage is declared outside the loop, so every status must set it; the
					// default clears it so the previous cell's image isn't drawn again.
					case Y:
						//This spell has been successfully learnt
						resImage = MBApplication.spellBook.lookupSpell(level, spellNumber).getSpellTypeResId();
						break;
					case X:
						resImage = R.drawable.padlock;				
						break;
					default:
						resImage = 0;
						break;
				}
									
				// Cells 1 to 7 hold spells 0 to 6; with bookWidth 640 each cell is 80 wide, and
				// any remainder of bookWidth / 8 is left blank at the right.
				DrawUtils.drawOnCanvas(canvas, R.drawable.red_border_74x74, cellX, 0, cellWidth, bookPageHeight, 255);
			}
			
			//Draw the image
			if (resImage != 0)
			{
				// The image is inset by margin on every side; e.g. an 80-wide cell with margin 5
				// draws a 70-wide image at cellX + 5.
				DrawUtils.drawOnCanvas(canvas, resImage, cellX + margin, 0 + margin, cellWidth - (margin * 2), bookPageHeight - (margin * 2), 255);			
			}
		}
		
		return bitmap;
	}
}
