/*
 * Checks two static readers against temporary files written by file(), which the rule deletes
 * after each test. OneLineReader parses one number, optionally scaled down by 1000, and
 * BattAttrTextReader scans key: value lines for the named keys.
 */
package com.drabevik.pearl.current;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CurrentReadersTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File file(String text) throws IOException {
		File f = dir.newFile();
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void kernelFilesAreReadInTheirFormats() throws IOException {
		assertEquals(Long.valueOf(-450000), OneLineReader.getValue(file("-450000\n"), false));
		// With true, -450000 becomes -450, a thousandth.
		assertEquals(Long.valueOf(-450), OneLineReader.getValue(file("-450000\n"), true));
		// Text that isn't a number gives null rather than an exception.
		assertNull(OneLineReader.getValue(file("n/a\n"), true));

		// A zero charge current lets the scan go on; a discharge current comes back negative.
		String attr = "batt_current: 0\nbatt_discharge_current: 350\n";
		assertEquals(Long.valueOf(-350), BattAttrTextReader.getValue(file(attr), "batt_discharge_current", "batt_current"));
		// A nonzero batt_current on the first line is returned with its sign kept.
		assertEquals(Long.valueOf(120), BattAttrTextReader.getValue(file("batt_current: 120\nbatt_discharge_current: 350\n"), "batt_discharge_current", "batt_current"));
		// A file that doesn't exist gives null.
		assertNull(BattAttrTextReader.getValue(new File(dir.getRoot(), "absent"), "batt_discharge_current", "batt_current"));
	}
}
