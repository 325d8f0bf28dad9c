/*
 * Builds a single LinearLayout holding an intro TextView and a ScrollView whose RelativeLayout
 * stacks four sections. Each section is a header followed by rows of left orb, button and right
 * orb. Localized labels with their whitespace removed become view ids and string resource names.
 * Each element is placed below the previous one by id, so the writing order forms the layout
 * chain. IO errors are printed and swallowed, which can leave a partial file.
 */
package com.calnofen.magicbattlelite;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Writes a preferences layout as XML to prefs.xml in the app's external files directory; call
 * generateContent, then close. The constructor throws when prefs.xml cannot be opened.
 */
public class PreferenceXMLGenerator {
	OutputStreamWriter writer;	
	FileOutputStream fileStream;
	
	public String s(int stringId){
		return MBApplication.getStr(stringId);		
	}
	
	public PreferenceXMLGenerator() throws FileNotFoundException{
		// FileOutputStream opens without append, so an existing prefs.xml is truncated.
		fileStream = new FileOutputStream(new File(MBApplication.ctx.getExternalFilesDir(null),"prefs.xml"));
		writer = new OutputStreamWriter(fileStream);
	}
	
	public void generateContent(){
		String[] sectionHeaders = {	s(R.string.settingsTitleBasicSoundOptions),
									s(R.string.settingsTitleCastingAnnouncementOptions),
									s(R.string.settingsTitleStatusAnnouncementOptions),
									s(R.string.settingsTitleOutcomesAnnouncementOptions)
				};
		
		String[] basicSound = {		s(R.string.buttonTextPlayBackgroundMusic),
									s(R.string.buttonTextPlayKeyTones),
									s(R.string.buttonTextVibrateonDamage),
									s(R.string.buttonTextPlaySoundEffects),
				};
		
		String[] castingSound = {	s(R.string.buttonTextPlayersCastSpells),
									s(R.string.buttonTextPlaySpellSounds),
									s(R.string.buttonTextOpponentsCastSpells),
									s(R.string.buttonTextOpponentSpellSounds),
									s(R.string.buttonTextSpellPerformance),
									s(R.string.buttonTextMatchedSpells),
				};

		String[] statusSound = {	s(R.string.buttonTextLowHealth),
									s(R.string.buttonTextLowMagic),
									s(R.string.buttonTextPlayerSilenced),
									s(R.string.buttonTextOpponentSilenced),
									s(R.string.buttonTextPlayerSilenceRemoved),
									s(R.string.buttonTextOpponentSilenceRemoved),
									s(R.string.buttonTextPlayerCannotCast),
									s(R.string.buttonTextInsufficientMagic),
				};
		
		String[] outcomeSound = {	s(R.string.buttonTextDamageReceived),
									s(R.string.buttonTextDamageGiven),
									s(R.string.buttonTextCancelledSpells),
									s(R.string.buttonTextPlayerShellUsed),
									s(R.string.buttonTextPlayerProtectUsed),
									s(R.string.buttonTextPlayerReflectedSpell),
									s(R.string.buttonTextOpponentShellUsed),
									s(R.string.buttonTextOpponentProtectUsed),
									s(R.string.buttonTextOpponentReflectedSpell),
				};
		
		try {
			writer.write(getHeader());
			// The first section sits at the top. Each later section is anchored below the last
			// button of the section before it, for example a final label "Sound Effects" gives the
			// anchor buttonSoundEffects.
			writeSection(1, sectionHeaders[0].replaceAll("\\s", ""), "textViewTopLevelInformation", basicSound, true);
			writeSection(2, sectionHeaders[1].replaceAll("\\s", ""), "button"+basicSound[basicSound.length-1].replaceAll("\\s", ""), castingSound, false);
			writeSection(3, sectionHeaders[2].replaceAll("\\s", ""), "button"+castingSound[castingSound.length-1].replaceAll("\\s", ""), statusSound, false);
			writeSection(4, sectionHeaders[3].replaceAll("\\s", ""), "button"+statusSound[statusSound.length-1].replaceAll("\\s", ""), outcomeSound, false);
			writer.write(getFooter());
		} catch (IOException e) {
			e.printStackTrace();
		}        
	}
	
	/**
	 * The first entry is placed below this section's header and each later entry below the
	 * previous entry's button. Orb ids combine section and row, so the third row of section 2 gets
	 * imageViewButton2_3l and imageViewButton2_3r. An empty sectionEntries throws
	 * ArrayIndexOutOfBoundsException at index 0, outside the IOException catch.
	 */
	private void writeSection(int sectionIdx, String sectionHeader, String anchor, String[] sectionEntries, boolean isFirstSection){
		sectionHeader.replaceAll("\\s", "");
		anchor.replaceAll("\\s", "");		
		try {
			writer.write(getSectionHeader(sectionHeader, anchor,isFirstSection));
			int i =0;		
				sectionHeader = sectionHeader.replaceAll("\\s", "");
				writer.write(getLeftOrb(sectionIdx+"_1", "button"+sectionEntries[i].replaceAll("\\s", "")));
				writer.write(getButton(sectionEntries[i].replaceAll("\\s", ""), "sectionHeader"+sectionHeader));
				writer.write(getRightOrb(sectionIdx+"_1", "button"+sectionEntries[i].replaceAll("\\s", "")));	
				for (i=1; i<sectionEntries.length; i++){
					String name = sectionEntries[i-1].replaceAll("\\s", "");
					writer.write(getLeftOrb(sectionIdx+"_"+(i+1), "button"+sectionEntries[i].replaceAll("\\s", "")));
					writer.write(getButton(sectionEntries[i].replaceAll("\\s", ""), "button"+name));
					writer.write(getRightOrb(sectionIdx+"_"+(i+1), "button"+sectionEntries[i].replaceAll("\\s", "")));
				}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public void close(){
		try {
			// The writer is closed first so its buffered characters reach the stream before the
			// stream itself is closed.
			writer.close();
			fileStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Leaves LinearLayout, ScrollView and RelativeLayout open; getFooter closes them.
	 */
	public String getHeader(){
		String heading = "";
		heading +=	"<?xml version=\"1.0\" encoding=\"utf-8\"?> \n" +
					" <LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" \n" +
					" android:layout_width=\"fill_parent\" \n" + 
					" android:layout_height=\"wrap_content\" \n" +
					" android:orientation=\"vertical\" >\n";
		heading +=	"<TextView\n"+
					"android:id=\"@+id/textViewTopLevelInformation\"\n"+
					"style=\"@style/InfoTextBox\"\n"+
					"android:layout_width=\"wrap_content\"\n"+
					"android:layout_height=\"wrap_content\"\n"+
					"android:text=\"@string/textViewSettingsIntroduction\" />\n";
		heading +=	"<ScrollView\n"+
					"android:id=\"@+id/scrollViewPreferences\"\n"+
					"android:layout_width=\"fill_parent\"\n"+
					"android:layout_height=\"wrap_content\" >\n"+
					""+
					"<RelativeLayout\n" + 
					"android:layout_width=\"fill_parent\"\n" + 
					"android:layout_height=\"wrap_content\"\n" +
					"android:background=\"@drawable/ancient_earth_texture_long\" >\n\n";		
		return heading;
	}
	
	/**
	 * suffix1 completes the orb's own id and suffix2 names the view whose bottom edge it lines up
	 * with; the left orb uses orb_option_off and the right one orb_option_on.
	 */
	public String getLeftOrb(String suffix1, String suffix2){
		return 	"<ImageView\n"+
				"android:id=\"@+id/imageViewButton"+suffix1+"l\"\n"+
				"android:layout_width=\"wrap_content\"\n"+
				"android:layout_height=\"wrap_content\"\n"+
				"android:layout_alignBottom=\"@+id/"+suffix2+"\"\n"+
				"android:layout_alignParentLeft=\"true\"\n"+
				"android:contentDescription=\"@string/contentDescriptionSelectionOrb\"\n"+
				"android:src=\"@drawable/orb_option_off\" />\n\n";
	}
	
	public String getRightOrb(String suffix1, String suffix2){
		return 	"<ImageView\n"+
				"android:id=\"@+id/imageViewButton"+suffix1+"r\"\n"+
				"android:layout_width=\"wrap_content\"\n"+
				"android:layout_height=\"wrap_content\"\n"+
				"android:layout_alignBottom=\"@+id/"+suffix2+"\"\n"+
				"android:layout_alignParentRight=\"true\"\n"+
				"android:contentDescription=\"@string/contentDescriptionSelectionOrb\"\n"+
				"android:src=\"@drawable/orb_option_on\" />\n\n";
	}
	
	public String getButton(String name, String anchor){
		return "<Button\n"+
				"android:id=\"@+id/button"+name+"\"\n"+
				"style=\"@style/ButtonScrollSmall\"\n"+
				"android:layout_width=\"wrap_content\"\n"+
				"android:layout_height=\"wrap_content\"\n"+
				"android:layout_below=\"@+id/"+anchor+"\"\n"+
				"android:layout_centerInParent=\"true\"\n"+
				"android:text=\"@string/buttonText"+name+"\" />\n\n";
	}
	
	public String getSectionHeader(String name, String anchor,boolean isFirstSection){
		String entry = "<TextView\n"+
				"android:id=\"@+id/sectionHeader"+name+"\"\n"+
				"style=\"@style/InfoTextBox\"\n"+
				"android:layout_width=\"wrap_content\"\n"+
				"android:layout_height=\"wrap_content\"\n";
		if (isFirstSection){
			entry += "android:layout_alignParentTop=\"true\"\n";
		} else {
			entry += "android:layout_below=\"@+id/"+anchor+"\"\n";
		}
				entry +="android:layout_centerInParent=\"true\" \n"+
				"android:text=\"@string/settingsTitle"+name+"\" />\n\n";
				return entry;
	}
	
	public String getFooter(){
		// Closes the three containers opened by getHeader, in reverse order.
		return "</RelativeLayout>\n</ScrollView>\n</LinearLayout>\n";
	}
}
