/*
 * Checks that triggers can be created, listed by layer with an optional place filter, and deleted.
 * The layer id is made unique per run, so the list sizes count only the two triggers made here.
 */
package soa.api.trigger;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.pelmerex.GeoQTest;

public class TriggerTest extends GeoQTest {

	/**
	 * Every trigger gets the same type, schedule, text and extra; only layer, place and name vary.
	 * Returns the new resource id.
	 */
	private static String create(String layerId, String placeId, String name) throws Exception {
		Outcome o = new Outcome();
		Trigger_CreateService.NewInstance.getInputData().setLayerId(layerId).setPlaceId(placeId).setName(name)
				.setType("enter").setEvents("IN").setDays("1,2,3").setTimeFrom("08:00").setTimeTo("20:00").setText("Welcome")
				.setExtra("[{\"name\":\"color\",\"value\":\"red\"}]").execute(auth(), o);
		return ((Trigger_CreateService.ParametersOut) o.ok()).getMessage().getData().getResourceId();
	}

	private static List<Trigger> list(String layerId, String placeId) throws Exception {
		Outcome o = new Outcome();
		Trigger_ListService.NewInstance.getInputData().setLayerId(layerId).setPlaceId(placeId).execute(auth(), o);
		return ((Trigger_ListService.ParametersOut) o.ok()).getMessage().getData();
	}

	@Test
	public void createListDelete() throws Exception {
		loginAsApplication();
		String layer = "layer-" + UUID.randomUUID();
		String first = create(layer, "p1", "at p1");
		create(layer, "p2", "at p2");

		// A null place id lists the whole layer, which holds both triggers.
		assertEquals(2, list(layer, null).size());
		List<Trigger> atP1 = list(layer, "p1");
		assertEquals(1, atP1.size());
		Trigger t = atP1.get(0);
		assertEquals(first, t.getResourceId());
		assertEquals("at p1", t.getName());
		assertEquals("1,2,3", t.getDays());
		assertEquals("20:00", t.getTimeTo());
		assertEquals("red", t.getExtra().get(0).getValue());

		Outcome deleted = new Outcome();
		Trigger_DeleteService.NewInstance.getInputData().setResourceId(first).execute(auth(), deleted);
		// The delete reply lists the removed trigger. Afterwards the layer keeps one trigger and
		// place p1 has none.
		assertEquals(first, ((Trigger_DeleteService.ParametersOut) deleted.ok()).getMessage().getData().get(0).getResourceId());
		assertEquals(1, list(layer, null).size());
		assertEquals(0, list(layer, "p1").size());
	}
}
