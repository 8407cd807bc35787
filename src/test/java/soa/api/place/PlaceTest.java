/*
 * Covers the place services: create with every field, read back, partial update and delete. It
 * also covers paged listing and counting within a layer, name search, radius search and bulk
 * deletion. Each test builds its own places, with names and layer ids made unique by a UUID, so
 * filters by layer or name prefix see only that test's data. The info helper returns the awaited
 * Outcome, which lets tests check the error code once a place is gone.
 */
package soa.api.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.pelmerex.GeoQTest;

import soa.api.common.services.ResourceId;

public class PlaceTest extends GeoQTest {

	/**
	 * Every other field is derived from the name or fixed (radius "50", events "enter", one extra
	 * named floor), so reads can be compared field by field.
	 */
	private static Place create(String name, String layerId, String latitude, String longitude) throws Exception {
		Outcome o = new Outcome();
		Place_CreateService.NewInstance.getInputData().setName(name).setDescription("about " + name).setLayerId(layerId)
				.setLatitude(latitude).setLongitude(longitude).setRadius("50").setKey("k-" + name).setUrl("http://place.test/" + name)
				.setEvents("enter").setExtra("[{\"name\":\"floor\",\"value\":\"2\"}]")
				.execute(auth(), o);
		return o.<Place_CreateService.ParametersOut>ok().getMessage().getData();
	}

	/**
	 * Returns the Outcome rather than its success, so a read after deletion can inspect the error.
	 */
	private static Outcome info(String id) throws Exception {
		Outcome o = new Outcome();
		Place_InfoService.NewInstance.getInputData().setResourceId(id).execute(auth(), o);
		return o.await();
	}

	@Test
	public void createInfoUpdateDelete() throws Exception {
		loginAsApplication();
		String name = "p-" + UUID.randomUUID();
		Place created = create(name, "layer-" + name, "40.4168", "-3.7038");
		assertEquals(name, created.getName());

		Place read = ((Place_InfoService.ParametersOut) info(created.getResourceId()).success).getMessage().getData();
		assertEquals(List.of(name, "about " + name, "40.4168", "-3.7038", "50", "layer-" + name, "k-" + name, "enter"),
				List.of(read.getName(), read.getDescription(), read.getLatitude(), read.getLongitude(), read.getRadius(),
						read.getLayerId(), read.getKey(), read.getEvents()));
		// The extra JSON comes back as a list whose first entry keeps the name sent.
		assertEquals("floor", read.getExtra().get(0).getName());

		Outcome update = new Outcome();
		Place_UpdateService.NewInstance.getInputData().setResourceId(created.getResourceId()).setDescription("moved")
				.setLatitude("41.3874").setLongitude("2.1686").execute(auth(), update);
		// The update replies with the list of changed ids, and only this place is expected.
		assertEquals(List.of(created.getResourceId()), each(update.<Place_UpdateService.ParametersOut>ok().getMessage().getData(), ResourceId::getResourceId));
		Place updated = ((Place_InfoService.ParametersOut) info(created.getResourceId()).success).getMessage().getData();
		// The name was not sent, so it must survive, while the description and coordinates change.
		assertEquals(List.of(name, "moved", "41.3874", "2.1686"),
				List.of(updated.getName(), updated.getDescription(), updated.getLatitude(), updated.getLongitude()));

		Outcome delete = new Outcome();
		Place_DeleteService.NewInstance.getInputData().setResourceId(created.getResourceId())
				.execute(auth(), delete);
		assertEquals(List.of(created.getResourceId()), each(delete.<Place_DeleteService.ParametersOut>ok().getMessage().getData(), ResourceId::getResourceId));
		// The harmless mistake: info of the deleted place reaches onError with the server's code.
		assertEquals("1404", info(created.getResourceId()).error.getCode());
	}

	@Test
	public void listCountFindPlacename() throws Exception {
		loginAsApplication();
		String layer = "l-" + UUID.randomUUID();
		for (String suffix : new String[] {"-a", "-b", "-c"}) {
			create(layer + suffix, layer, "10", "10");
		}
		// This place is named with the same prefix but sits in a different layer. The layer
		// filters skip it, while the name search finds it.
		create(layer + "-other", "other-" + layer, "10", "10");

		Outcome list = new Outcome();
		// Offset 1 with one item picks the second of -a, -b and -c. The paging total still counts
		// all three.
		Place_ListService.NewInstance.getInputData().setLayerId(layer).setItems("1").setOffset("1")
				.execute(auth(), list);
		Place_ListService.ParametersOut page = list.ok();
		assertEquals(List.of(layer + "-b"), each(page.getMessage().getData(), Place::getName));
		assertEquals("3", page.getMessage().getPaging().getTotalItems());

		Outcome count = new Outcome();
		Place_CountService.NewInstance.getInputData().setLayerId(layer).execute(auth(), count);
		assertEquals("3", count.<Place_CountService.ParametersOut>ok().getMessage().getData().getTotalItems());

		Outcome find = new Outcome();
		// The prefix matches all four places. Offset 2 skips -a and -b, leaving -c and -other,
		// provided results come back in the order -a, -b, -c, -other.
		Place_FindPlacenameService.NewInstance.getInputData().setName(layer + "-").setOffset("2")
				.execute(auth(), find);
		assertEquals(List.of(layer + "-c", layer + "-other"), each(find.<Place_FindPlacenameService.ParametersOut>ok().getMessage().getData(), Place::getName));
	}

	@Test
	public void nearby() throws Exception {
		loginAsApplication();
		String layer = "nb-" + UUID.randomUUID();
		// The latitude is drawn from -60 to 60; longitude stays 3.7 for all three places.
		double lat = -60 + Math.random() * 120;
		create(layer + "-here", layer, String.valueOf(lat), "3.7");
		create(layer + "-far", layer, String.valueOf(lat + 0.05), "3.7"); // about 5.6 km north
		create(layer + "-elsewhere", "other-" + layer, String.valueOf(lat), "3.7");
		List<List<String>> found = new ArrayList<List<String>>();
		// 1000 and 10000 lie on either side of the 0.05 degree gap, about 5.6 km, so only the
		// second search reaches -far. The layer filter excludes -elsewhere in both searches, and
		// the nearer place is expected first.
		for (String distance : new String[] {"1000", "10000"}) {
			Outcome o = new Outcome();
			Place_NearbyService.NewInstance.getInputData().setLatitude(String.valueOf(lat)).setLongitude("3.7")
					.setDistance(distance).setLayerId(layer).execute(auth(), o);
			found.add(each(o.<Place_NearbyService.ParametersOut>ok().getMessage().getData(), Place::getName));
		}
		assertEquals(List.of(List.of(layer + "-here"), List.of(layer + "-here", layer + "-far")), found);
	}

	@Test
	public void deleteList() throws Exception {
		loginAsApplication();
		String name = "dl-" + UUID.randomUUID();
		// The place is created with no layer.
		Place place = create(name, null, "1", "1");
		Outcome o = new Outcome();
		// No input is set. The reply lists the deleted ids, which must include this place, and its
		// info then ends in code "1404".
		Place_DeleteListService.NewInstance.getInputData().execute(auth(), o);
		assertTrue(each(o.<Place_DeleteListService.ParametersOut>ok().getMessage().getData(), ResourceId::getResourceId).contains(place.getResourceId()));
		assertEquals("1404", info(place.getResourceId()).error.getCode());
	}
}
