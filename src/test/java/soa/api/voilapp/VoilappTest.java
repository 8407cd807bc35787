/*
 * Covers the Voilapp services. These are a login that answers the user's extras, application info
 * read back from a stored properties file, form sending, place search by name and by postal and
 * country code, tracking info near a point, and location lookup by mobile cell identifiers. Names,
 * coordinates and the cell number are made unique per run with a UUID or Random, so searches
 * should match only what each test creates. The helpers create a user with password pw and
 * optional extras, and a place of radius 50 in a given layer.
 */
package soa.api.voilapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.Test;

import com.pelmerex.GeoQTest;

import soa.api.common.Extra;
import soa.api.common.services.Parameter;
import soa.api.layer.Layer_CreateService;
import soa.api.place.Place;
import soa.api.place.Place_CreateService;
import soa.api.storage.Storage_AddPropertiesFileService;
import soa.api.user.Device;
import soa.api.user.User_CreateService;
import soa.api.user.location.Location;
import soa.api.user.location.UserLocation_UpdateService;

public class VoilappTest extends GeoQTest {

	private static String createUser(String name, String extra) throws Exception {
		Outcome o = new Outcome();
		User_CreateService.NewInstance.getInputData().setUsername(name).setPassword("pw").setExtra(extra)
				.execute(auth(), o);
		return o.<User_CreateService.ParametersOut>ok().getMessage().getData().getResourceId();
	}

	private static String createPlace(String layerId, String name, double lat, double lon, String extra) throws Exception {
		Outcome o = new Outcome();
		Place_CreateService.NewInstance.getInputData().setLayerId(layerId).setName(name).setDescription("a place")
				.setLatitude(String.valueOf(lat)).setLongitude(String.valueOf(lon)).setRadius("50").setExtra(extra)
				.execute(auth(), o);
		return o.<Place_CreateService.ParametersOut>ok().getMessage().getData().getResourceId();
	}

	@Test
	public void loginAppInfoAppAndSendForm() throws Exception {
		loginAsApplication();
		String name = "va-" + UUID.randomUUID();
		// The single extra, role=guide, is what the Voilapp login is expected to answer.
		createUser(name, "[{\"name\":\"role\",\"value\":\"guide\"}]");

		Outcome login = new Outcome();
		Voilapp_LoginAppService.NewInstance.getInputData().setUsername(name).setPassword("pw")
				.execute(auth(), login);
		Extra extra = login.<Voilapp_LoginAppService.ParametersOut>ok().getMessage().getData().get(0);
		assertEquals("role", extra.getName());
		assertEquals("guide", extra.getValue());

		Outcome add = new Outcome();
		// The properties file is stored at a path named after the user, with two extras: color and
		// size.
		Storage_AddPropertiesFileService.NewInstance.getInputData().setAppname(name).setPath("/" + name + ".properties")
				.setExtra("[{\"name\":\"color\",\"value\":\"blue\"},{\"name\":\"size\",\"value\":\"3\"}]")
				.execute(auth(), add);
		add.<Storage_AddPropertiesFileService.ParametersOut>ok();
		Outcome info = new Outcome();
		// info uses the same name as appname and lists only size in its extra filter, so one
		// parameter, size=3, is expected and color is left out.
		Voilapp_InfoAppService.NewInstance.getInputData().setAppname(name).setExtra("[{\"name\":\"size\"}]")
				.execute(auth(), info);
		List<Parameter> parameters = info.<Voilapp_InfoAppService.ParametersOut>ok().getMessage().getData();
		assertEquals(1, parameters.size());
		assertEquals("size", parameters.get(0).getName());
		assertEquals("3", parameters.get(0).getValue());

		Outcome form = new Outcome();
		Voilapp_SendFormService.NewInstance.getInputData().setForm("{\"question\":\"answer\"}")
				.execute(auth(), form);
		assertNotNull(form.<Voilapp_SendFormService.ParametersOut>ok().getMessage().getData().get(0).getResourceId());
	}

	@Test
	public void loginAppKeepsThePasswordOutOfTheUrl() throws Exception {
		loginAsApplication();
		String name = "vp-" + UUID.randomUUID();
		// A random password, so any match found in the log could only come from this test.
		String password = UUID.randomUUID().toString();
		Outcome created = new Outcome();
		User_CreateService.NewInstance.getInputData().setUsername(name).setPassword(password).execute(auth(), created);
		created.ok();
		loginAsApplicationWithAnExpiredToken(); // the login is sent, meets the expired token and is sent again
		Outcome login = new Outcome();
		Voilapp_LoginAppService.NewInstance.getInputData().setUsername(name).setPassword(password)
				.execute(auth(), login);
		login.ok();
		// Checked after the retried login.
		assertNotLogged(password);
	}

	@Test
	public void placesTrackingInfoAndLocationCell() throws Exception {
		loginAsApplication();
		String unique = UUID.randomUUID().toString();
		Outcome layer = new Outcome();
		Layer_CreateService.NewInstance.getInputData().setName("vl-" + unique).execute(auth(), layer);
		String layerId = layer.<Layer_CreateService.ParametersOut>ok().getMessage().getData().getResourceId();
		// Random coordinates between -50 and -40 latitude and -170 and -160 longitude, away from
		// the longitude 3.7 used by the nearby test.
		double lat = -50 + new Random().nextDouble() * 10, lon = -170 + new Random().nextDouble() * 10;
		String near = createPlace(layerId, "Harbour " + unique, lat, lon,
				"[{\"name\":\"postalCode\",\"value\":\"" + unique + "\"},{\"name\":\"countryCode\",\"value\":\"ES\"}]");
		// far lies 0.05 degrees (about 5.6 km) north of near. far has country code PT and near has
		// ES, and both share the unique postal code.
		String far = createPlace(layerId, "Old harbour " + unique, lat + 0.05, lon,
				"[{\"name\":\"postalCode\",\"value\":\"" + unique + "\"},{\"name\":\"countryCode\",\"value\":\"PT\"}]");

		Outcome location = new Outcome();
		// The search text is upper case while the place names are mixed case, and both names
		// contain it. The test therefore expects a case-insensitive match that returns near before
		// far, their creation order.
		Voilapp_FindLocationService.NewInstance.getInputData().setLocation("HARBOUR " + unique)
				.execute(auth(), location);
		assertEquals(List.of(near, far), each(location.<Voilapp_FindLocationService.ParametersOut>ok().getMessage().getData(), Place::getResourceId));
		Outcome postal = new Outcome();
		// The postal code alone matches both places; country code PT narrows the result to far.
		Voilapp_FindPostalCodeService.NewInstance.getInputData().setPostalCode(unique).setCountryCode("PT")
				.execute(auth(), postal);
		assertEquals(List.of(far), each(postal.<Voilapp_FindPostalCodeService.ParametersOut>ok().getMessage().getData(), Place::getResourceId));

		String name = "vd-" + unique;
		String id = createUser(name, null);
		loginAsUser(name, "pw");
		// A random cell number below 2^28, so the cell lookup should not match an earlier run's
		// update.
		String cell = String.valueOf(new Random().nextInt(1 << 28));
		Outcome update = new Outcome();
		// The device sits 0.001 degrees (about 110 m) north of near. Its extras carry mcc, net,
		// area and cell, the four values the cell lookup below queries.
		UserLocation_UpdateService.NewInstance.getInputData().setResourceId(id).setLatitude(String.valueOf(lat + 0.001))
				.setLongitude(String.valueOf(lon)).setTimestamp("5000").setExtra("[{\"name\":\"mcc\",\"value\":\"214\"},"
						+ "{\"name\":\"net\",\"value\":\"7\"},{\"name\":\"area\",\"value\":\"28\"},{\"name\":\"cell\",\"value\":\"" + cell + "\"}]")
				.execute(auth(), update);
		update.<UserLocation_UpdateService.ParametersOut>ok();

		Outcome tracking = new Outcome();
		// Asked at near's exact position, tracking info should name near as the place and list the
		// new user among the devices.
		Voilapp_TrackingInfoService.NewInstance.getInputData().setLatitude(String.valueOf(lat)).setLongitude(String.valueOf(lon))
				.execute(auth(), tracking);
		TrackingInfo info = tracking.<Voilapp_TrackingInfoService.ParametersOut>ok().getMessage().getData();
		assertEquals(near, info.getPlace().getResourceId());
		assertTrue(each(info.getDevices(), Device::getResourceId).contains(id));

		Outcome byCell = new Outcome();
		Voilapp_FindLocationCellService.NewInstance.getInputData().setMcc("214").setNet("7").setArea("28").setCell(cell)
				.execute(auth(), byCell);
		Location found = byCell.<Voilapp_FindLocationCellService.ParametersOut>ok().getMessage().getData();
		// The cell lookup is expected to answer the location sent with those identifiers, with its
		// latitude as the same string and timestamp 5000.
		assertEquals(String.valueOf(lat + 0.001), found.getLatitude());
		assertEquals("5000", found.getTimestamp());
	}
}
