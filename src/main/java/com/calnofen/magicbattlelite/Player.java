/*
 * Serializable player profile: name, avatar, wizard index, battle record, experience, level,
 * health and magic with their maximums, handedness and a grid of spell-learning states.
 * Constructors call resetPlayer, which zeroes the record, sets level 0 and resets the spell grid,
 * so spells above the current level are marked locked. Raising the level unlocks the rows up to
 * it, and gaining experience recomputes the maximums before PlayerUtils checks for a level-up.
 * Custom gestures are stored in MBApplication.gestureRecognition under the player's UUID string.
 */
package com.calnofen.magicbattlelite;

import android.util.Log;

import java.io.Serializable;
import java.util.UUID;

public class Player implements Serializable
{
	private static String TAG = "Player";
	private static boolean DEBUG = false;
	/**
	 * Must stay fixed for players serialized earlier to be read back.
	 */
	private static final long serialVersionUID = -221228786034452452L;
	// field names are kept short; they are part of the serialized form
	private int wI;
	private String n = "";
	private String aNT = "";
	private int aNI = 0;
	private int b = 0;
	private int w = 0;
	private int l = 0;
	private int x = 0;
	private UUID id = null;
	private int lv = 0;
	private int h = 0;
	private int m = 0;
	private int mH = 0;
	private int mM = 0;
	/**
	 * Y means learnt and X means locked above the current level; N means neither.
	 */
	enum learnState {N,Y,X};
	/**
	 * Rows are levels 0 to 2 and columns are spell indices 0 to 6; every index method assumes
	 * these bounds.
	 */
	private learnState[][] ss = new learnState[3][7];
	private boolean rh = true;

	/**
	 * Instance initializers run before the constructor body, so resetPlayer can already use these
	 * defaults.
	 */
	private final int dMH = ExperienceModel.getMaxHealthBasedOnExperience(0);
	private final int dMM = ExperienceModel.getMaxMagicBasedOnExperience(0);

	public Player()
	{
		super();
		// resetPlayer runs before the name and id are set, so a reset never changes either.
		resetPlayer();
		setName(MBApplication.getStr(R.string.defaultPlayerName));
		setId(UUID.randomUUID());
	}

	public Player(String name)
	{
		super();
		resetPlayer();
		setName(name);
		setId(UUID.randomUUID());
		// The avatar name becomes "profile0".
		setAvatarDrawableName("profile", 0);
	}

	public Player(Player p)
	{
		super();
		this.n = p.n;
		this.wI = p.wI;
		this.aNT = p.aNT;
		this.aNI = p.aNI;
		this.b = p.b;
		this.w = p.w;
		this.l = p.l;
		this.x = p.x;
		this.id = p.id;
		this.lv = p.lv;
		this.h = p.h;
		this.m = p.m;
		this.mH = p.mH;
		this.mM = p.mM;
		for (int levelCnt = 0; levelCnt < 3; levelCnt++)
		{
			// Each row is cloned so the copy and the original never share spell states.
			this.ss[levelCnt] = p.ss[levelCnt].clone();
		}
		this.rh = p.rh;
	}

	public String getName()
	{
		return n;
	}

	public String getLevelTextualDescription()
	{
		return PlayerUtils.getLevelTextualDescription(lv);
	}

	public void setName(String name)
	{
		this.n = name;
	}

	public void setWizardId(int id)
	{
		this.wI = id;
	}
	
	public int getWizardIdx()
	{
		return wI;
	}

	public void setAvatarDrawableName(String name, int idx)
	{
		this.aNT = name;
		this.aNI = idx;
	}

	public String getAvatarDrawableName()
	{
		// For example "profile" with index 3 gives "profile3".
		return aNT + getAvatarDrawableNameIdx();
	}

	public int getAvatarDrawableNameIdx()
	{
		return aNI;
	}

	public int getBattles()
	{
		return b;
	}

	public void setBattles(int battles)
	{
		this.b = battles;
	}

	public int getWins()
	{
		return w;
	}

	public void setWins(int wins)
	{
		this.w = wins;
	}

	public int getLosses()
	{
		return l;
	}

	public void setLosses(int losses)
	{
		this.l = losses;
	}

	public int getExperience()
	{
		// Overwrites the stored value with MBApplication.serverExperiencePoints on every call, so
		// values from setExperience or addExperienceAndCheckIfLeveledUp last only until the next
		// read.
		setExperience(MBApplication.serverExperiencePoints);
		return x;
	}

	public void setExperience(int experiencePoints)
	{
		this.x = experiencePoints;
	}

	public UUID getId()
	{
		return id;
	}

	public void setId(UUID id)
	{
		this.id = id;
	}

	public int getLevel()
	{
		return lv;
	}

	public void setLevel(int level)
	{
		this.lv = level;
		if (DEBUG) Log.d(TAG, "setting level to " + level);
		// Rows 0 through level change from X to N while learnt spells stay Y; level must be 2 or
		// less to stay inside the grid.
		for (int levelCnt = 0; levelCnt <= level; levelCnt++)
		{
			for (int spellNameIndex = 0; spellNameIndex < ss[levelCnt].length; spellNameIndex++)
			{
				if (ss[levelCnt][spellNameIndex] == learnState.X)
				{
					ss[levelCnt][spellNameIndex] = learnState.N;
				}
			}
		}
	}
	
	public int getHealth()
	{
		return h;
	}
	
	public void setHealth(int health)
	{
		this.h = health;
	}
	
	public int getMagic()
	{
		return m;
	}
	
	public void setMagic(int magic)
	{
		this.m = magic;
	}
	
	public void setMaxHealth(int maxHealth)
	{
		this.mH = maxHealth;
	}
	
	public void setMaxMagic(int maxMagic)
	{
		this.mM = maxMagic;
	}

	public int getMaxMagic()
	{
		return mM;
	}
	
	public int getMaxHealth()
	{
		return mH;
	}
	
	public void setRH(boolean right)
	{
		this.rh = right;
	}
	
	public boolean isRH()
	{
		return rh;
	}
	
	public boolean isSpellLearnt(int levelCnt, int spellNameIndex)
	{
		return (ss[levelCnt][spellNameIndex] == learnState.Y);
	}
	
	public boolean isSpellLocked(int levelCnt, int spellNameIndex)
	{
		return (ss[levelCnt][spellNameIndex] == learnState.X);
	}
	
	public learnState getSpellStatus(int levelCnt, int spellNameIndex)
	{
		return ss[levelCnt][spellNameIndex];
	}
	
	public learnState getSpellStatus(int spellNameIndex)
	{
		// Looks in the row for the player's current level.
		return ss[lv][spellNameIndex];
	}
	
	public void setSpellLearnt(int levelCnt, int spellNameIndex)
	{
		ss[levelCnt][spellNameIndex] = learnState.Y;
	}
	
	public void unlearnSpell(int levelCnt, int spellNameIndex)
	{
		// Rows at or below the current level return to N and higher rows become X; at level 0, row
		// 0 becomes N and rows 1 and 2 become X.
		if (lv >= levelCnt)
		{
			ss[levelCnt][spellNameIndex] = learnState.N;
		}
		else
		{
			ss[levelCnt][spellNameIndex] = learnState.X;
		}
	}
	
	public void resetPlayer()
	{
		setBattles(0);
		setWins(0);
		setLosses(0);
		setExperience(0);
		// The level must already be 0 when clearLearntSpells runs so it locks rows 1 and 2; in a
		// new player setLevel finds only null cells and leaves them for clearLearntSpells to fill.
		setLevel(0);
		setHealth(dMH);
		setMagic(dMM);
		setMaxHealth(dMH);
		setMaxMagic(dMM);
		clearLearntSpells();
	}
	
	public void clearLearntSpells()
	{
		for (int levelCnt = 0; levelCnt < 3; levelCnt++)
		{
			for (int nameCnt = 0; nameCnt < 7; nameCnt++)
			{
				unlearnSpell(levelCnt, nameCnt);
			}
		}
	}
	
	public boolean isSpellLearnt(String spellName)
	{
		boolean result = false;
		// Matches case-insensitively against the localized names of the player's spells and stops
		// at the first match.
		for (Spell aSpell : PlayerUtils.getPlayersSpellRepertoire(this))
		{
			if (spellName.equalsIgnoreCase(MBApplication.getStr(aSpell.getSpellNameStringId())))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean addExperienceAndCheckIfLeveledUp(int addedPoints)
	{
		// The maximums are recomputed before the level check; current health and magic stay as
		// they are.
		x += addedPoints;
		updateMaximumsBasedOnExperience();
		return PlayerUtils.levelUpIfRequired(this);
	}

	public void updateMaximumsBasedOnExperience()
	{
		mH = ExperienceModel.getMaxHealthBasedOnExperience(x);
		mM = ExperienceModel.getMaxMagicBasedOnExperience(x);
	}
	
	public void addWin()
	{
		b += 1;
		w += 1;
	}
	
	public void addLoss()
	{
		b += 1;
		l += 1;
	}
	
	public boolean isCustom(String gestureName)
	{
		return MBApplication.gestureRecognition.containsLabel(this.getId().toString(), gestureName);
	}
	
	public void restoreDefaultGesture(String gestureName)
	{
		MBApplication.gestureRecognition.deleteGesture(this.getId().toString(), gestureName);
	}
}
