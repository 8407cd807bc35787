/*
 * Exercises the layer services: create, read back, update, list, count and delete, plus user
 * subscription, adding and removing places, and KML export read back through storage. Small
 * helpers wrap each service call in a fresh Outcome and return only the field under test. This
 * lets the tests read as plain sequences of requests on the logged-in application connection.
 * Totals are taken before and after changes, so the checks still hold when other layers already
 * exist.
 */
package soa.api.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.pelmerex.GeoQTest;

import soa.api.common.services.ResourceId;
import soa.api.place.Place_CountService;
import soa.api.place.Place_CreateService;
import soa.api.storage.Node;
import soa.api.storage.Storage_GetFileService;

public class LayerTest extends GeoQTest {

	/**
	 * Sends every optional field with a value derived from the name, so the info check can predict
	 * each one. The extra JSON carries a single color entry, read back as "red".
	 */
	private static String create(String name) throws Exception {
		Outcome o = new Outcome();
		Layer_CreateService.NewInstance.getInputData().setName(name).setDescription("about " + name).setKey("k-" + name)
				.setUrl("http://layer.test/" + name).setIcon("pin.png").setExtra("[{\"name\":\"color\",\"value\":\"red\"}]")
				.execute(auth(), o);
		return o.<Layer_CreateService.ParametersOut>ok().getMessage().getData().getResourceId();
	}

	/**
	 * Returns the awaited Outcome itself rather than its success. Callers can then inspect either
	 * success or error, as the check after a delete needs.
	 */
	private static Outcome info(String id) throws Exception {
		Outcome o = new Outcome();
		Layer_InfoService.NewInstance.getInputData().setResourceId(id).execute(auth(), o);
		return o.await();
	}

	private static int count() throws Exception {
		Outcome o = new Outcome();
		Layer_CountService.NewInstance.getInputData().execute(auth(), o);
		// The count service answers the total as text, hence the parse.
		return Integer.parseInt(o.<Layer_CountService.ParametersOut>ok().getMessage().getData().getTotalItems());
	}

	/**
	 * Update, delete, subscribe and unsubscribe all reply with a list of ids. This helper requires
	 * exactly one and returns it.
	 */
	private static String firstId(List<ResourceId> ids) {
		assertEquals(1, ids.size());
		return ids.get(0).getResourceId();
	}

	/**
	 * Creates a place with no layer, using the given coordinates; the description adds " & co" to
	 * exercise escaping in the KML.
	 */
	private static String place(String name, String latitude, String longitude) throws Exception {
		Outcome o = new Outcome();
		Place_CreateService.NewInstance.getInputData().setName(name).setDescription(name + " & co").setLatitude(latitude)
				.setLongitude(longitude).execute(auth(), o);
		return o.<Place_CreateService.ParametersOut>ok().getMessage().getData().getResourceId();
	}

	/**
	 * Returns one layer's place total as the server's text, for example "2" after two places are
	 * added.
	 */
	private static String placesIn(String layerId) throws Exception {
		Outcome o = new Outcome();
		Place_CountService.NewInstance.getInputData().setLayerId(layerId).execute(auth(), o);
		return o.<Place_CountService.ParametersOut>ok().getMessage().getData().getTotalItems();
	}

	@Test
	public void createInfoUpdateListCountDelete() throws Exception {
		loginAsApplication();
		int before = count();
		String name = "l-" + UUID.randomUUID();
		String id = create(name);
		// Creating must raise the total by exactly one, assuming nothing else creates layers at
		// the same time.
		assertEquals(before + 1, count());

		Layer read = ((Layer_InfoService.ParametersOut) info(id).success).getMessage().getData();
		assertEquals(List.of(id, name, "about " + name, "k-" + name, "http://layer.test/" + name, "pin.png", "red"),
				List.of(read.getResourceId(), read.getName(), read.getDescription(), read.getKey(), read.getUrl(), read.getIcon(),
						read.getExtra().get(0).getValue()));

		Outcome update = new Outcome();
		Layer_UpdateService.NewInstance.getInputData().setResourceId(id).setName(name + "-new").setIcon("star.png")
				.execute(auth(), update);
		assertEquals(id, firstId(update.<Layer_UpdateService.ParametersOut>ok().getMessage().getData()));
		Layer updated = ((Layer_InfoService.ParametersOut) info(id).success).getMessage().getData();
		// Fields left out of the update keep their values: the description stays "about " + name
		// while the name and icon change.
		assertEquals(List.of(name + "-new", "about " + name, "star.png"), List.of(updated.getName(), updated.getDescription(), updated.getIcon()));

		Outcome list = new Outcome();
		// With before layers ahead of it, offset before and one item should select the new layer
		// if the list keeps creation order. For example, before = 3 gives offset "3", the fourth
		// layer.
		Layer_ListService.NewInstance.getInputData().setOffset(String.valueOf(before)).setItems("1")
				.execute(auth(), list);
		assertEquals(List.of(name + "-new"), each(list.<Layer_ListService.ParametersOut>ok().getMessage().getData(), Layer::getName));

		Outcome delete = new Outcome();
		Layer_DeleteService.NewInstance.getInputData().setResourceId(id).execute(auth(), delete);
		assertEquals(id, firstId(delete.<Layer_DeleteService.ParametersOut>ok().getMessage().getData()));
		// After deletion the info call ends in the error branch with code "1404", and the total
		// drops back.
		assertEquals("1404", info(id).error.getCode());
		assertEquals(before, count());
	}

	@Test
	public void subscribeSubscriptionUnsubscribe() throws Exception {
		loginAsApplication();
		String name = "s-" + UUID.randomUUID();
		// The user is created without a platform.
		String userId = newUser(name, null);
		String id = create(name);

		Outcome subscribe = new Outcome();
		Layer_SubscribeService.NewInstance.getInputData().setResourceId(id).setId(userId)
				.execute(auth(), subscribe);
		assertEquals(id, firstId(subscribe.<Layer_SubscribeService.ParametersOut>ok().getMessage().getData()));
		List<String> seen = new ArrayList<String>();
		// The loop makes two passes. The first sees the layer and then unsubscribes; the second
		// sees nothing, so seen holds the name just once.
		for (int i = 0; i < 2; i++) {
			Outcome subscription = new Outcome();
			Layer_SubscriptionService.NewInstance.getInputData().setId(userId).execute(auth(), subscription);
			seen.addAll(each(subscription.<Layer_SubscriptionService.ParametersOut>ok().getMessage().getData(), Layer::getName));
			if (i == 0) {
				Outcome unsubscribe = new Outcome();
				Layer_UnsubscribeService.NewInstance.getInputData().setResourceId(id).setId(userId)
						.execute(auth(), unsubscribe);
				assertEquals(id, firstId(unsubscribe.<Layer_UnsubscribeService.ParametersOut>ok().getMessage().getData()));
			}
		}
		assertEquals(List.of(name), seen); // subscribed at first, then no longer
	}

	@Test
	public void updatePlacesAndGenerateKml() throws Exception {
		loginAsApplication();
		String name = "k-" + UUID.randomUUID();
		String id = create(name);
		String a = place(name + "-a", "40.4168", "-3.7038");
		String b = place(name + "-b", "41.3874", "2.1686");
		Outcome add = new Outcome();
		// Place ids are joined with commas. The place count then shows both, and removing b leaves
		// "1".
		Layer_UpdateService.NewInstance.getInputData().setResourceId(id).setAddPlacesIds(a + "," + b)
				.execute(auth(), add);
		add.ok();
		assertEquals("2", placesIn(id));
		Outcome take = new Outcome();
		Layer_UpdateService.NewInstance.getInputData().setResourceId(id).setDeletePlacesIds(b)
				.execute(auth(), take);
		take.ok();
		assertEquals("1", placesIn(id));

		Outcome kml = new Outcome();
		Layer_GenerateKmlService.NewInstance.getInputData().setResourceId(id).execute(auth(), kml);
		// The export is stored as a file, and its id is fetched back through storage.
		String fileId = kml.<Layer_GenerateKmlService.ParametersOut>ok().getMessage().getData().getResourceId();
		Outcome get = new Outcome();
		Storage_GetFileService.NewInstance.getInputData().setResourceId(fileId).execute(auth(), get);
		Node file = get.<Storage_GetFileService.ParametersOut>ok().getMessage().getData();
		// File content comes back Base64-encoded and is decoded as UTF-8.
		String text = new String(Base64.getDecoder().decode(file.getContent()), StandardCharsets.UTF_8);
		// The placemark puts coordinates in longitude,latitude order: latitude 40.4168 with
		// longitude -3.7038 gives "-3.7038,40.4168". The & in the description must appear escaped
		// as &amp;, and the message argument prints the whole text on failure.
		assertTrue(text, text.contains("<Placemark>\n<name>" + name + "-a</name>\n<description>" + name
				+ "-a &amp; co</description>\n<Point><coordinates>-3.7038,40.4168</coordinates></Point>\n</Placemark>"));
		// The removed place b must not appear anywhere in the export.
		assertTrue(text, !text.contains(name + "-b"));
	}
}
