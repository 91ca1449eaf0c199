/*
 * Reduces the checked-in R.java and target/r/R.java each to sorted type.name=value strings and
 * requires the two lists to be equal.
 */
package com.cydevan.android.toggle4g;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class RTest {

	@Test
	public void aaptNumbersTheResourcesAsRJavaDoes() throws IOException {
		assertEquals(entries("src/main/java/com/cydevan/android/toggle4g/R.java"), entries("target/r/R.java"));
	}

	/** Sorted type.name=value pairs of an R.java. */
	private static List<String> entries(String path) throws IOException {
		List<String> entries = new ArrayList<String>();
		String type = "";
		// Group 1 captures an inner class name such as id; groups 2 and 3 capture a field name and
		// its hex value, which are joined with the last class seen.
		Matcher m = Pattern.compile("class (\\w+)|int (\\w+)=(0x\\w+)").matcher(Files.readString(Path.of(path)));
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
			} else {
				entries.add(type + "." + m.group(2) + "=" + m.group(3));
			}
		}
		// Sorting makes the comparison ignore declaration order.
		Collections.sort(entries);
		return entries;
	}
}
