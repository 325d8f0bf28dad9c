/*
 * Runs PreferenceXMLGenerator and checks the layout it writes as prefs.xml in the app's external
 * files folder, both against the ids compiled into R.id and against the packaged
 * res/layout/preferences.xml. The ids helper gathers group 1 of each regex match into a sorted
 * set, so duplicates and order do not affect the comparisons.
 */
package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceXMLGeneratorTest {

	@Before
	public void freshApplication() {
		FreshStatics.reset();
	}

	@Test
	public void writesTheLayoutWhoseIdsAreInR() throws Exception {
		PreferenceXMLGenerator generator = new PreferenceXMLGenerator();
		// close is called before the file is read, so the whole content is expected on disk by
		// then.
		generator.generateContent();
		generator.close();
		String generated = read(new File(MBApplication.ctx.getExternalFilesDir(null), "prefs.xml"));

		Set<String> fields = new TreeSet<String>();
		for (java.lang.reflect.Field f : R.id.class.getFields())
			fields.add(f.getName());
		// every id the generator declares or refers to is one that R.java holds
		Set<String> referenced = ids(generated, "@\\+?id/(\\w+)");
		referenced.removeAll(fields);
		assertEquals(new TreeSet<String>(), referenced);

		Set<String> declared = ids(generated, "android:id=\"@\\+?id/(\\w+)\"");
		// The expected count works out to 27 * 3 + 4 + 2 = 87 distinct declared ids; any row added
		// to or dropped from the generated layout changes it.
		assertEquals(27 * 3 + 4 + 2, declared.size());
		// the packaged layout is the generator's output
		assertEquals(declared, ids(read(new File("res/layout/preferences.xml")), "android:id=\"@\\+?id/(\\w+)\""));
	}

	@Test(expected = FileNotFoundException.class)
	public void aFileThatCannotBeOpenedIsReported() throws Exception {
		// a folder where prefs.xml should go
		new File(MBApplication.ctx.getExternalFilesDir(null), "prefs.xml").mkdirs();
		new PreferenceXMLGenerator();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static Set<String> ids(String xml, String regex) {
		Set<String> ids = new TreeSet<String>();
		Matcher m = Pattern.compile(regex).matcher(xml);
		while (m.find())
			ids.add(m.group(1));
		return ids;
	}
}
