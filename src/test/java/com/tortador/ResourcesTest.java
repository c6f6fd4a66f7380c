/*
 * Compares each line of target/aapt/R.txt with the static field of that name in the nested class
 * R$<type>, read by reflection.
 */
package com.tortador;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The committed R.java must hold the ids that aapt gives the resources (target/aapt/R.txt). */
public class ResourcesTest {
	@Test
	public void committedIdsAreAaptIds() throws Exception {
		for (String line : Files.readAllLines(Paths.get("target/aapt/R.txt"))) {
			// The limit keeps an int[] value, braces included, whole in parts[3]. It is compared
			// with braces and spaces stripped against comma-joined 0x%08x words.
			String[] parts = line.split(" ", 4); // int string app_name 0x7f060000
			Class<?> type = Class.forName("com.tortador.R$" + parts[1]);
			if (parts[0].equals("int")) {
				assertEquals(line, Integer.decode(parts[3]).intValue(), type.getField(parts[2]).getInt(null));
			} else {
				StringBuilder ids = new StringBuilder();
				for (int id : (int[]) type.getField(parts[2]).get(null)) {
					ids.append(ids.length() == 0 ? "" : ",").append(String.format("0x%08x", id));
				}
				assertEquals(line, parts[3].replaceAll("[{ }]", ""), ids.toString());
			}
		}
	}
}
