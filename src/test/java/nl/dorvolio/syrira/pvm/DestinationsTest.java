/*
 * Writes a destinations file of three rows, A and C checked, and checks through Destinations that
 * showing one row does not disturb the walk over the checked rows. It also expects that loading
 * again, twice, gives the same two checked rows, with no duplicates and no walk left at its end.
 */
package nl.dorvolio.syrira.pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checked destinations of destinations.properties in the app-data folder, as screen 0 shows
 * them (get per row) and as they are sent to (hasNextChecked/nextChecked).
 */
class DestinationsTest {

	@TempDir
	File appData;

	@Test
	void checkedDestinationsAfterShowingARowAndAfterLoadingAgain() throws Exception {
		// Row B has no checked key and is expected to count as unchecked.
		Files.writeString(new File(appData, "destinations.properties").toPath(),
				"1.name=A\n1.checked=true\n2.name=B\n3.name=C\n3.checked=true\n");
		PropertiesUtil propertiesUtil = new PropertiesUtil();
		propertiesUtil.setAppDataDirectory(appData.getPath());
		Destinations destinations = new Destinations();
		destinations.setPropertiesUtil(propertiesUtil);

		destinations.load();
		// Index 1 is the second row, so get counts from zero.
		assertEquals("B", destinations.get(1).getName());
		assertEquals(List.of("A", "C"), checkedNames(destinations));

		destinations.load();
		destinations.load();
		assertEquals(List.of("A", "C"), checkedNames(destinations));
	}

	private static List<String> checkedNames(Destinations destinations) {
		List<String> names = new ArrayList<>();
		while (destinations.hasNextChecked()) {
			names.add(destinations.nextChecked().getName());
		}
		return names;
	}
}
