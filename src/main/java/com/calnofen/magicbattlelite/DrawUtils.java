/*
 * Static helpers that render the game's pictures into new Bitmaps: spell cards, player and wizard
 * cards, status strips, star ratings and title images. Each builder allocates a bitmap with
 * safeCreateBitmap, wraps it in a Canvas, then layers drawables and text with the drawOnCanvas and
 * drawTextOnCanvas primitives, later layers painting over earlier ones. Resources, strings and the
 * typeface all come from MBApplication, so MBApplication.ctx must be set before any method here
 * runs. The shared cfg and the level-indexed tables profileIds and wizardIds are read by several
 * builders. safeCreateBitmap can return a bitmap shrunk to as little as 20% of the requested size,
 * or null, and the callers' drawing coordinates are not rescaled to match.
 */
package com.calnofen.magicbattlelite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class DrawUtils {
	
	private static String TAG = "DrawUtils";
	private static boolean DEBUG;
    
    /**
     * RGB_565 has no alpha channel, so it is used for opaque cards; the bitmaps that need
     * transparency (spellbook tab, stars, title) use ARGB_8888 instead.
     */
    static Bitmap.Config cfg = Bitmap.Config.RGB_565;
    
	/**
	 * Indexed directly by playerLevel in getPlayerCard; it has 18 entries, so levels outside 0..17
	 * throw ArrayIndexOutOfBoundsException.
	 */
	static int[] profileIds = {
		R.drawable.profile0, 			R.drawable.profile1,		R.drawable.profile2,
		R.drawable.profile3, 			R.drawable.profile4,		R.drawable.profile5,
		R.drawable.profile6, 			R.drawable.profile7,		R.drawable.profile8,
		R.drawable.profile9,			R.drawable.profile10, 		R.drawable.profile11,
		R.drawable.profile12, 			R.drawable.profile13,		R.drawable.profile14,
		R.drawable.profile15,			R.drawable.profile16, 		R.drawable.profile17
	};
	
	/**
	 * Indexed directly by playerLevel in both getWizardCard overloads; valid levels are 0..6.
	 */
	static int[] wizardIds = {
		R.drawable.wizard0, 			R.drawable.wizard1,			R.drawable.wizard2, 
		R.drawable.wizard3, 			R.drawable.wizard4,			R.drawable.wizard5, 
		R.drawable.wizard6 
	};
	
	public static Drawable getDrawable(int imageDrawResourceId) {
		return MBApplication.ctx.getResources().getDrawable(imageDrawResourceId);
	}

	/**
	 * The drawable is stretched to fill the box from (x, y) with width dW and height dH; alpha
	 * runs from 0 (invisible) to 255 (opaque).
	 */
	public static void drawOnCanvas(Canvas c, int imageDrawResourceId, int x, int y, int dW, int dH, int alpha) {
		Drawable image;
		image = getDrawable(imageDrawResourceId);
		image.setAlpha(alpha);
		image.setBounds(x, y, x + dW, y + dH);
		image.draw(c);
	}

	public static void drawOnCanvasCentered(Canvas c, int imageDrawResourceId, int y, int dW, int dH, int alpha) {
		Drawable image;
		image = getDrawable(imageDrawResourceId);
		image.setAlpha(alpha);
		int cW = c.getWidth();
		// Integer division rounds down, so an odd leftover pixel goes to the right; for example
		// cW=480 and dW=151 give x=164.
		int x = (cW - dW) / 2;
	    if (DEBUG) Log.d(TAG,"cW=" + cW + " dW=" + dW + " x=" + x);
		image.setBounds(x, y, x + dW, y + dH);
		image.draw(c);
	}

	public static void drawOnCanvasCentered(Canvas c, Bitmap bmp, int y, int dW, int dH, int alpha) {
		Drawable image;
		image = new BitmapDrawable(bmp);
		image.setAlpha(alpha);
		// Centring here uses a fixed width of 480 instead of the canvas width, so with dW=100 the
		// image starts at x=190 whatever size the canvas is.
		int cW = 480;
		int x = (cW - dW) / 2;
	    if (DEBUG) Log.d(TAG,"cW=" + cW + " dW=" + dW + " x=" + x);
		image.setBounds(x, y, x + dW, y + dH);
		image.draw(c);
	}

	public static void drawOnCanvas(Canvas c, Bitmap bmp, int x, int y, int dW, int dH, int alpha) {
		Drawable image;
		image = new BitmapDrawable(bmp);
		image.setAlpha(alpha);
		image.setBounds(x, y, x + dW, y + dH);
		image.draw(c);
	}

	/**
	 * Stretches the drawable over the whole canvas, so it must be drawn first or it would cover
	 * everything else.
	 */
	public static void setCanvasBackground(Canvas c, int bgDrawResourceId) {
		Drawable bg = getDrawable(bgDrawResourceId);
		bg.setBounds(0, 0, c.getWidth(), c.getHeight());
		bg.draw(c);
	}

	/**
	 * y is the text baseline, not the top of the text, so glyphs extend upward from it; a new
	 * Paint is built on every call.
	 */
	public static void drawTextOnCanvas(Canvas c, String text, int x, int y, int sz, int color, int alpha) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTypeface(MBApplication.wizardFont);
		paint.setTextSize(sz);
		paint.setAlpha(alpha);
		c.drawText(text, x, y, paint);
	}

	public static void drawTextOnCanvasCentered(Canvas c, String text, int y, int sz, int color, int alpha) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTypeface(MBApplication.wizardFont);
		paint.setTextSize(sz);
		paint.setAlpha(alpha);
		float textWidth = paint.measureText(text);
		
		// Centres the measured text width; for example a 240-wide canvas and 100-pixel text give
		// x=70.
		float x = (c.getWidth() - textWidth) / 2;
		c.drawText(text, x, y, paint);
	}

	/**
	 * Lays out a 240x400 card, with most positions written as fractions of those two sizes so the
	 * numbers read as proportions of the card.
	 */
	public static Bitmap getSpellCardBitmap(int backgroundDrawResourceId, String spellName, int typeIconResourceId, 
			int position, int cardImageResourceId, String cardTypeDescription, String spellDescription, 
			int imageIconResourceId, boolean isCustomSpell, int color, int alpha) {
		Bitmap b = safeCreateBitmap(240, 400, cfg);
		Canvas c = new Canvas(b);

		drawOnCanvas(c, backgroundDrawResourceId, 0, 0, 240, 400, alpha);
		// Works out to a 50x50 type icon at (184, 5) in the top-right corner.
		drawOnCanvas(c, typeIconResourceId, (int)(240 * 0.77), (int)(400 * 0.0125), 
			(int)(400 * 0.125), (int)(400 * 0.125), alpha);
		// A 150x150 picture with its top at y=60, centred on the canvas width; on a full 240-wide
		// bitmap that puts it at x=45.
		drawOnCanvasCentered(c, cardImageResourceId, (int)(400 * 0.15), (int)(400 * 0.375), (int)(400 * 0.375), alpha);
		// Spell name baseline at (12, 37) with text size 27.
		drawTextOnCanvas(c, spellName, (int)(240 * 0.05), (int)(400 * 0.0925), 
				(int)(0.0675 * 400), color, alpha);
		// position is zero-based and shown one-based, so position 0 prints "1"; it sits at x=199
		// on the same baseline as the name, at size 45.
		drawTextOnCanvas(c, "" + (position + 1), (int)(240 * 0.833), (int)(400 * 0.0925), 
				(int)(0.1125 * 400), color, alpha);
		// These two are plain pixel values rather than fractions: baseline 237, size 35.
		drawTextOnCanvasCentered(c, cardTypeDescription, 237, 35, color, alpha);
		// Baseline 270, size 25.
		drawTextOnCanvasCentered(c, spellDescription, (int)(400 * 0.675), (int)(0.0625 * 400), color, alpha);
		// A 100x100 icon with its top at y=280, centred at x=70 on a 240-wide card.
		drawOnCanvasCentered(c, imageIconResourceId, (int)(400 * 0.7), (int)(400 * 0.25), (int)(400 * 0.25), alpha);
		if (isCustomSpell) {
			// The "Custom" marker goes near the bottom: baseline 340, size 60.
			drawTextOnCanvasCentered(c, "Custom", (int)(400 * 0.85), (int)(400 * 0.15), color, alpha);
		}

		return b;
	}

	public static Bitmap getTitleBitmap(String titleText) {

		BitmapFactory.Options bfo = new BitmapFactory.Options();
		Bitmap source = BitmapFactory.decodeResource(MBApplication.ctx.getResources(), R.drawable.blue_lightning_no_border);
		// copy with true returns a mutable bitmap, which a Canvas needs to draw on; the decoded
		// source may be immutable.
		Bitmap target = source.copy(Bitmap.Config.ARGB_8888, true);

		if (DEBUG) Log.d(TAG,"the loaded bitmap size was w x h " + target.getWidth() + " x " + target.getHeight());

		Canvas c = new Canvas(target);
		int h = target.getHeight();
		// Baseline at half height and text size one third of height; for example h=90 gives
		// baseline 45 and size 30.
		drawTextOnCanvasCentered(c, titleText, h / 2, h / 3, Color.RED, 255);

		return target;
	}

	/**
	 * Resolves the three string resource ids to text through MBApplication.ctx, then hands off to
	 * the String overload so both share one layout.
	 */
	public static Bitmap getSpellCardBitmap(int backgroundDrawResourceId, int spellNameId, int typeIconResourceId,
			int position, int cardImageResourceId, int cardTypeDescriptionId, int spellDescriptionId, 
			int imageIconResourceId, boolean isCustomSpell, int color, int alpha) 
	{
		
		String spellName = MBApplication.ctx.getString(spellNameId);
		String cardTypeDescription = MBApplication.ctx.getString(cardTypeDescriptionId);
		String spellDescription = MBApplication.ctx.getString(spellDescriptionId);
		
		return getSpellCardBitmap(backgroundDrawResourceId, spellName, typeIconResourceId,
			position, cardImageResourceId, cardTypeDescription, spellDescription, 
			imageIconResourceId, isCustomSpell, color, alpha);

	}

	public static Bitmap getSpellbookTitleImage(String title, int width, int height, int offset, int textYAdjust) {
		Bitmap b = safeCreateBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		
		// The tab starts after a left margin of 1.7 times the height plus two offsets; height 40
		// and offset 10 give leftX=88.
		int leftX = (int)(height * 1.7) + 2 * offset;
		drawOnCanvas(c, R.drawable.tab, leftX, 0, (int)(width * 0.625), height, 255);
		// The text's x is 17% of the width; its baseline and size are both 70% of the height.
		drawTextOnCanvas(c, title, (int)(width * 0.170), (int)(height * .70), (int)(height * .70), Color.WHITE, 255);
		
		return b;
	}
	
	public static Bitmap getSpellStatusBitmap(int backgroundDrawResourceId, int textColor, Spell sp) {
		// A 120x34 strip: a 28x28 type icon inset 4 pixels, then the spell name at x=42 with
		// baseline 24 and size 24.
		Bitmap b = safeCreateBitmap(120, 34, cfg);
		Canvas c = new Canvas(b);
		
		setCanvasBackground(c, backgroundDrawResourceId);
		drawOnCanvas(c, sp.getSpellTypeResId(), 4, 4, 28, 28, 255);
		drawTextOnCanvas(c, MBApplication.getStr(sp.getSpellNameStringId()), 42, 24, 24, textColor, 255);

		return b;
	}

	/**
	 * Five 36-pixel slots fill the 180-pixel width; slot i is gold when stars > i, so stars=3
	 * gives three gold and two white, 0 or less gives all white, and 5 or more gives all gold.
	 */
	public static Bitmap getStarPerformanceBitmap(int stars) {
		Bitmap b = safeCreateBitmap(180, 40, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		
		for (int i = 0; i < 5; i++) {
			if (stars > i) {
				drawOnCanvas(c, R.drawable.star_gold_small, i * 36, 0, 36, 40, 255);
			} else {
				drawOnCanvas(c, R.drawable.star_white_small, i * 36, 0, 36, 40, 255);
			}
		}
		
		return b;
		
	}
	
	public static Bitmap getBorderedSpellBitmap(int backgroundResId, Spell sp) {
		Bitmap b = safeCreateBitmap(326, 235, cfg);
		Canvas c = new Canvas(b);
		
		setCanvasBackground(c, backgroundResId);
		// With no spell only the background is drawn; otherwise the type image fills the card
		// minus a 10-pixel border (326-20=306 wide, 235-20=215 high).
		if (sp != null)
			drawOnCanvas(c, sp.getSpellTypeResId(), 10, 10, 306, 215, 255);
		
		return b;
	}

	public static Bitmap getPracticeModeImage(int backgroundResId, String txt, int width, int height) {
		Bitmap b = safeCreateBitmap(width, height, cfg);
		Canvas c = new Canvas(b);
		
		setCanvasBackground(c, backgroundResId);
		// Baseline at two thirds of the height and text size half of it; height 60 gives baseline
		// 40 and size 30.
		int tY = (int)(height / 1.5);
		int tS = height / 2;
		drawTextOnCanvasCentered(c, txt, tY, tS, Color.YELLOW, 255);

		return b;
	}
	
	/**
	 * Builds three newline-separated lines: name with level, then battles, wins and losses, then
	 * experience. A result of 0 from getExperienceToNextLevel is treated as maximum level and
	 * prints the max-level label instead of a count.
	 */
	public static String getPlayerStatsTable(Player p) {
		String s = p.getName() + " (" + p.getLevelTextualDescription() + ")" + "\n";
		s += MBApplication.getStr(R.string.textViewBattles) + ": " + p.getBattles() + "  ";
		s += MBApplication.getStr(R.string.textViewWins) + ": " + p.getWins() + "  ";
		s += MBApplication.getStr(R.string.textViewLosses) + ": " + p.getLosses() + "\n";
		s += MBApplication.getStr(R.string.textViewExperience) + ": " + p.getExperience();
		int expToNextLevel = ExperienceModel.getExperienceToNextLevel(p.getExperience());
		if (expToNextLevel > 0) {
			s += "  " + MBApplication.getStr(R.string.textViewNextLevel) + ": " + expToNextLevel;
		} else {
			s += "  " + MBApplication.getStr(R.string.textViewMaxLevel);
		}
		
		return s;
	}
	
    public static Bitmap getPlayerCard(Player p, int width, int height) {
    	// Draws the card at the player's full maximum health and magic.
    	return getPlayerCard(p.getMaxHealth(), p.getMaxMagic(), p, width, height);
    }
    
    public static Bitmap getPlayerCard(int health, int magic, Player player, int width, int height) {
		Bitmap b = safeCreateBitmap(width, height, cfg);
		Canvas c = new Canvas(b);
		
		Bitmap bmp = PlayerUtils.getAvatar(player);
		int top = height / 6;
		// The avatar is stretched to seven sixths of the card height, so its bottom sixth falls
		// outside the bitmap; height 300 gives top=50 and a 350-pixel-tall avatar.
		int canvasScreenHeight = height + top;
		drawOnCanvas(c, bmp, 0, 0, width, canvasScreenHeight, 255);
		VitalityBar heartBar = new VitalityBar(VitalityBar.BarType.HEART, 10, health, 100);
		VitalityBar magicBar = new VitalityBar(VitalityBar.BarType.MAGIC, 10, magic, 100);
		// With height 300 the heart bar sits at y=200 and the magic bar at y=250, each 50 tall,
		// filling the lower third; the name's baseline and size are both top (50).
		drawOnCanvas(c, heartBar.getVitalityBarImage(width, top, 0), 0, height - height / 3, width, top, 255);
		drawOnCanvas(c, magicBar.getVitalityBarImage(width, top, 0), 0, height - top, width, top, 255);

		String name = player.getName();
		drawTextOnCanvasCentered(c, name, top, top, Color.WHITE, 255);

		return b;
	}


	/**
	 * Same layout as the Player overload, but the portrait comes from profileIds[playerLevel] and
	 * the name is passed in.
	 */
	public static Bitmap getPlayerCard(int health, int magic, int playerLevel, String playerName, int width, int height) {
		Bitmap b = safeCreateBitmap(width, height, cfg);
		Canvas c = new Canvas(b);
		
		Bitmap bmp = BitmapFactory.decodeResource(MBApplication.ctx.getResources(), profileIds[playerLevel]);
		int top = height / 6;
		int canvasScreenHeight = height + top;
		drawOnCanvas(c, bmp, 0, 0, width, canvasScreenHeight, 255);
		VitalityBar heartBar = new VitalityBar(VitalityBar.BarType.HEART, 10, health, 100);
		VitalityBar magicBar = new VitalityBar(VitalityBar.BarType.MAGIC, 10, magic, 100);
		drawOnCanvas(c, heartBar.getVitalityBarImage(width, top, 0), 0, height - height / 3, width, top, 255);
		drawOnCanvas(c, magicBar.getVitalityBarImage(width, top, 0), 0, height - top, width, top, 255);
		drawTextOnCanvasCentered(c, playerName, top, top, Color.WHITE, 255);

		return b;
	}

	/**
	 * Same layout again, with the portrait taken from wizardIds[playerLevel].
	 */
	public static Bitmap getWizardCard(int health, int magic, int playerLevel, String playerName, int width, int height) {
		Bitmap b = safeCreateBitmap(width, height, cfg);
		Canvas c = new Canvas(b);
		
		Bitmap bmp = BitmapFactory.decodeResource(MBApplication.ctx.getResources(), wizardIds[playerLevel]);
		int top = height / 6;
		int canvasScreenHeight = height + top;
		drawOnCanvas(c, bmp, 0, 0, width, canvasScreenHeight, 255);
		VitalityBar heartBar = new VitalityBar(VitalityBar.BarType.HEART, 10, health, 100);
		VitalityBar magicBar = new VitalityBar(VitalityBar.BarType.MAGIC, 10, magic, 100);
		drawOnCanvas(c, heartBar.getVitalityBarImage(width, top, 0), 0, height - height / 3, width, top, 255);
		drawOnCanvas(c, magicBar.getVitalityBarImage(width, top, 0), 0, height - top, width, top, 255);
		drawTextOnCanvasCentered(c, playerName, top, top, Color.WHITE, 255);

		return b;
	}

	/**
	 * Reads the wizard's name, starting health and starting magic from string arrays, all indexed
	 * by playerLevel. If the context or its resources are missing, the blank bitmap is returned
	 * unpainted.
	 */
	public static Bitmap getWizardCard(int playerLevel, int width, int height) {
		
		Bitmap b = safeCreateBitmap(width, height, cfg);
		
		if (MBApplication.ctx != null && MBApplication.ctx.getResources() != null) {
		
			String [] heroes = MBApplication.ctx.getResources().getStringArray(R.array.wizard_names);
			
			Canvas c = new Canvas(b);
			
			Bitmap bmp = BitmapFactory.decodeResource(MBApplication.ctx.getResources(), wizardIds[playerLevel]);
			int top = height / 6;
			int canvasScreenHeight = height + top;
			drawOnCanvas(c, bmp, 0, 0, width, canvasScreenHeight, 255);
			
			String[] health = MBApplication.ctx.getResources().getStringArray(R.array.wizard_starting_health);
			String[] magic = MBApplication.ctx.getResources().getStringArray(R.array.wizard_starting_magic);
	
			// parseInt throws NumberFormatException if an array entry is not a plain integer.
			int healthValue = Integer.parseInt(health[playerLevel]);
			int magicValue = Integer.parseInt(magic[playerLevel]);
			
			VitalityBar heartBar = new VitalityBar(VitalityBar.BarType.HEART, 10, healthValue, 100);
			VitalityBar magicBar = new VitalityBar(VitalityBar.BarType.MAGIC, 10, magicValue, 100);
			
			drawOnCanvas(c, heartBar.getVitalityBarImage(width, top, 0), 0, height - height / 3, width, top, 255);
			drawOnCanvas(c, magicBar.getVitalityBarImage(width, top, 0), 0, height - top, width, top, 255);
			
			drawTextOnCanvasCentered(c, heroes[playerLevel], top, top, Color.WHITE, 255);
		
		}

		return b;
	}

	
	/**
	 * Tries 100%, 90% and so on down to 20% of the requested size (i runs from 10 to 2), with two
	 * attempts at each size, so at most 18 allocations before returning null. For example, a
	 * 240-wide request becomes 216 at i=9.
	 */
	public static Bitmap safeCreateBitmap(int width, int height, Bitmap.Config config) {
		Bitmap b = null;
		// retry at progressively smaller sizes, from full size down to 20%
		for (int i = 10; b == null && i > 1; i--) {
			b = safeCreateBitmap(width * i / 10, height * i / 10, config, 2);
		}
		
		return b;
	}

	// on out of memory, collect garbage and try again
	private static Bitmap safeCreateBitmap(int width, int height, Bitmap.Config config, int numberOfAttempts) {
		Bitmap b = null;		
		// Stops at the first success; with numberOfAttempts 2 each size gets one retry after a
		// garbage collection.
		for (int i = 0; b == null && i < numberOfAttempts; i++)
			try { 
				b = Bitmap.createBitmap(width, height, config);
			} 
			catch (OutOfMemoryError err) {
				if (DEBUG) Log.d(TAG,"caught out of memory error");
				// Requests a collection so the next attempt at the same size can find freed
				// memory; the error is swallowed and only a null result reports failure.
				System.gc();
			}
		
		return b;
	}


}
