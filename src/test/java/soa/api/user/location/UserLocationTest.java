/*
 * Checks the location services. One test covers single and bulk updates of a user's position, as
 * read back through the active-profile service. The other covers geocell lookup with neighbours at
 * depth 5. The update test signs in as a freshly created user before updating, so the
 * active-profile call reads that user's latest location.
 */
package soa.api.user.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

import com.pelmerex.GeoQTest;

import soa.api.common.Extra;
import soa.api.geohish.GeohashCell;

public class UserLocationTest extends GeoQTest {

	@Test
	public void updateAndUpdateBulkGiveTheActiveProfileLocation() throws Exception {
		loginAsApplication();
		String name = "loc-" + UUID.randomUUID();
		String id = newUser(name, null);
		loginAsUser(name, "pw");

		Outcome update = new Outcome();
		UserLocation_UpdateService.NewInstance.getInputData().setResourceId(id).setLatitude("40.1").setLongitude("-3.1")
				.setTimestamp("1000").execute(auth(), update);
		assertEquals(id, update.<UserLocation_UpdateService.ParametersOut>ok().getMessage().getData().get(0).getResourceId());
		assertEquals("40.1", activeProfile().getLatitude());

		Outcome bulk = new Outcome();
		// The bulk entries are out of timestamp order. The entry with timestamp 3000 is expected
		// to win over 2000 even though it comes first, so the latest timestamp decides, not the
		// last entry.
		UserLocation_UpdateBulkService.NewInstance.getInputData().setResourceId(id)
				.setUpdates("[{\"latitude\":\"40.3\",\"longitude\":\"-3.3\",\"timestamp\":\"3000\"},"
						+ "{\"latitude\":\"40.2\",\"longitude\":\"-3.2\",\"timestamp\":\"2000\"}]")
				.execute(auth(), bulk);
		assertEquals(id, bulk.<UserLocation_UpdateBulkService.ParametersOut>ok().getMessage().getData().get(0).getResourceId());

		Location latest = activeProfile();
		assertEquals("40.3", latest.getLatitude());
		assertEquals("-3.3", latest.getLongitude());
		assertEquals("3000", latest.getTimestamp());
		Map<String, String> profile = new HashMap<String, String>();
		// The extras also carry tracking profile settings; they are gathered into a name-to-value
		// map for the two checks below.
		for (Extra e : latest.getExtra()) {
			profile.put(e.getName(), e.getValue());
		}
		assertEquals("5000", profile.get("profileMinUpdateTime"));
		assertEquals("60", profile.get("profilePeriodicTaskTime"));
	}

	/**
	 * Passes coordinates 0, 0. The test expects the answer to follow the signed-in user's updates,
	 * not these coordinates.
	 */
	private static Location activeProfile() throws Exception {
		Outcome o = new Outcome();
		UserLocation_ActiveProfileService.NewInstance.getInputData().setLatitude("0").setLongitude("0")
				.execute(auth(), o);
		return o.<UserLocation_ActiveProfileService.ParametersOut>ok().getMessage().getData();
	}

	@Test
	public void findGeocellsWithNeighbours() throws Exception {
		loginAsApplication();
		Outcome o = new Outcome();
		// The point is expected to fall in cell u4pru, and every returned geohash must have five
		// characters.
		UserLocation_FindGeocellsService.NewInstance.getInputData().setLatitude("57.64911").setLongitude("10.40744")
				.setDepth("5").setNeighbours("true").execute(auth(), o);
		List<GeohashCell> cells = o.<UserLocation_FindGeocellsService.ParametersOut>ok().getMessage().getData();
		GeohashCell cell = cells.get(0);
		assertEquals("u4pru", cell.getGeohash());
		assertEquals(57.61230469, Double.parseDouble(cell.getMinLatitude()), 1e-8);
		assertEquals(10.37109375, Double.parseDouble(cell.getMinLongitude()), 1e-8);
		assertEquals(57.65625, Double.parseDouble(cell.getMaxLatitude()), 1e-8);
		assertEquals(10.41503906, Double.parseDouble(cell.getMaxLongitude()), 1e-8);
		// its eight neighbours: the cells of the 3 x 3 block around it, each once
		double h = 57.65625 - 57.612304688, w = 10.415039063 - 10.37109375;
		// Each cell's offset from the centre cell is its minimum corner's distance divided by the
		// cell height h or width w, rounded. For example, the cell to the north has minimum
		// latitude 57.65625, giving row (57.65625 - 57.612304688) / h = 1.
		Set<String> seen = new HashSet<String>();
		for (GeohashCell c : cells) {
			long row = Math.round((Double.parseDouble(c.getMinLatitude()) - 57.612304688) / h);
			long col = Math.round((Double.parseDouble(c.getMinLongitude()) - 10.37109375) / w);
			assertTrue(Math.abs(row) <= 1 && Math.abs(col) <= 1);
			// seen.add gives false on a repeat, so a position listed twice fails the test.
			assertTrue(c.getGeohash().length() == 5 && seen.add(row + "," + col));
		}
		// Nine distinct positions: the centre plus its eight neighbours.
		assertEquals(9, seen.size());
	}
}
