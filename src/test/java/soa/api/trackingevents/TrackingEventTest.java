/*
 * Tests the tracking-event services end to end. One test creates three click events under an
 * application name made unique with a random UUID, then reads them back through the info, find,
 * find-by-source, find-by-target and three count services. The expected totals assume that only
 * these three events carry that name. Each service call gets its own Outcome, and the typed
 * success is read from it.
 */
package soa.api.trackingevents;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.pelmerex.GeoQTest;

public class TrackingEventTest extends GeoQTest {

	/**
	 * Creates one click event in category ui with a single extra, screen=home, and returns the
	 * stored event so the caller can check its fields and resource id.
	 */
	private static TrackingEvent create(String app, String source, String target, String label) throws Exception {
		Outcome o = new Outcome();
		TrackingEvent_CreateService.NewInstance.getInputData().setAppName(app).setCategory("ui").setSource(source)
				.setTarget(target).setLabel(label).setType("click").setExtra("[{\"name\":\"screen\",\"value\":\"home\"}]")
				.execute(auth(), o);
		return o.<TrackingEvent_CreateService.ParametersOut>ok().getMessage().getData();
	}

	@Test
	public void createInfoFindAndCount() throws Exception {
		loginAsApplication();
		String app = "te-" + UUID.randomUUID();
		TrackingEvent first = create(app, "ann", "shop", "open");
		create(app, "ann", "cart", "buy");
		create(app, "bob", "shop", "open");
		// The label given at creation is expected back as the event's event field.
		assertEquals("open", first.getEvent());
		assertEquals("home", first.getExtra().get(0).getValue());

		Outcome info = new Outcome();
		TrackingEvent_InfoService.NewInstance.getInputData().setResourceId(first.getResourceId()).setAppName(app)
				.execute(auth(), info);
		assertEquals("shop", info.<TrackingEvent_InfoService.ParametersOut>ok().getMessage().getData().getTarget());

		Outcome find = new Outcome();
		// Events with event open, type click and category ui are ann/shop and bob/shop, so two;
		// ann/cart is buy and is not counted.
		TrackingEvent_FindService.NewInstance.getInputData().setAppName(app).setCategory("ui").setEvent("open").setType("click")
				.execute(auth(), find);
		assertEquals(2, find.<TrackingEvent_FindService.ParametersOut>ok().getMessage().getData().size());

		Outcome bySource = new Outcome();
		// Source ann has two events, but items 1 limits the page to one, and the first one created
		// is expected to lead it.
		TrackingEvent_FindSourceService.NewInstance.getInputData().setAppName(app).setSource("ann").setItems("1")
				.execute(auth(), bySource);
		List<TrackingEvent> ann = bySource.<TrackingEvent_FindSourceService.ParametersOut>ok().getMessage().getData();
		assertEquals(first.getResourceId(), ann.get(0).getResourceId());
		assertEquals(1, ann.size());

		Outcome byTarget = new Outcome();
		TrackingEvent_FindTargetService.NewInstance.getInputData().setAppName(app).setTarget("cart").setEvent("buy")
				.execute(auth(), byTarget);
		assertEquals("buy", byTarget.<TrackingEvent_FindTargetService.ParametersOut>ok().getMessage().getData().get(0).getLabel());

		Outcome countEvents = new Outcome();
		TrackingEvent_CountEventsService.NewInstance.getInputData().setAppName(app).setEvent("open")
				.execute(auth(), countEvents);
		// Totals arrive as strings. Event open matches ann/shop and bob/shop, giving 2.
		assertEquals("2", countEvents.<TrackingEvent_CountEventsService.ParametersOut>ok().getMessage().getData().getTotalItems());
		Outcome countSource = new Outcome();
		TrackingEvent_CountSourceService.NewInstance.getInputData().setAppName(app).setSource("ann").setType("click")
				.execute(auth(), countSource);
		// Source ann with type click matches both of ann's events, giving 2.
		assertEquals("2", countSource.<TrackingEvent_CountSourceService.ParametersOut>ok().getMessage().getData().getTotalItems());
		Outcome countTarget = new Outcome();
		TrackingEvent_CountTargetService.NewInstance.getInputData().setAppName(app).setTarget("shop").setEvent("open")
				.setCategory("ui").execute(auth(), countTarget);
		// Target shop with event open in category ui matches ann/shop and bob/shop, giving 2.
		assertEquals("2", countTarget.<TrackingEvent_CountTargetService.ParametersOut>ok().getMessage().getData().getTotalItems());
	}
}
