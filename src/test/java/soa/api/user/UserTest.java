/*
 * Runs user-account scenarios against the services. These cover creation and login; info, update
 * and delete; listing, counting and username search; group membership; nearby search after
 * location updates; password recovery through a ticket; retried calls that carry passwords; and
 * refusal of a taken username. Each test builds its names from a random UUID, so counts and
 * searches should match only the accounts that test creates. The create helper derives every
 * account field from the username and platform. The info helper returns the awaited Outcome, so a
 * test can inspect either its success or its error.
 */
package soa.api.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.pelmerex.GeoQSDK;
import com.pelmerex.GeoQTest;

import soa.api.group.UserGroup_CreateService;
import soa.api.group.UserGroup_JoinService;
import soa.api.user.location.UserLocation_UpdateService;

public class UserTest extends GeoQTest {

	private static Data create(String username, String password, String platform) throws Exception {
		Outcome o = new Outcome();
		User_CreateService.NewInstance.getInputData().setUsername(username).setPassword(password)
				.setEmail(username + "@mail.test").setDeviceId("dev-" + username).setDevice("Pixel").setPlatform(platform)
				.setVersion("1.0").execute(auth(), o);
		return o.<User_CreateService.ParametersOut>ok().getMessage().getData();
	}

	/**
	 * Returns the whole awaited Outcome rather than its success, so callers can read error codes,
	 * for example after the user is deleted.
	 */
	private static Outcome info(String id) throws Exception {
		Outcome o = new Outcome();
		User_InfoService.NewInstance.getInputData().setResourceId(id).execute(auth(), o);
		return o.await();
	}

	@Test
	public void createInfoUpdateDelete() throws Exception {
		loginAsApplication();
		String name = "u-" + UUID.randomUUID();
		Data data = create(name, "first", "android");
		assertNotNull(data.getRefreshToken());
		assertNotNull(data.getToken());
		// Signs in as the new user with its first password; the info and update calls below run in
		// that user's session.
		loginAsUser(name, "first");

		Account account = ((User_InfoService.ParametersOut) info(data.getResourceId()).success).getMessage().getData();
		assertEquals(name, account.getUsername());
		assertEquals(name + "@mail.test", account.getEmail());
		assertEquals("android", account.getPlatform());

		Outcome update = new Outcome();
		User_UpdateService.NewInstance.getInputData().setResourceId(data.getResourceId()).setEmail("new@mail.test")
				.setPassword("second").execute(auth(), update);
		assertEquals(data.getResourceId(), update.<User_UpdateService.ParametersOut>ok().getMessage().getData().get(0).getResourceId());
		assertEquals("new@mail.test", ((User_InfoService.ParametersOut) info(data.getResourceId()).success).getMessage().getData().getEmail());
		Outcome oldPassword = new Outcome();
		// A login through the SDK with the replaced password is expected to end in an error.
		GeoQSDK.getInstance().loginAsUser(name, "first", oldPassword);
		assertNotNull(oldPassword.await().error);
		loginAsUser(name, "second");

		Outcome delete = new Outcome();
		User_DeleteService.NewInstance.getInputData().setResourceId(data.getResourceId())
				.execute(auth(), delete);
		assertEquals(data.getResourceId(), delete.<User_DeleteService.ParametersOut>ok().getMessage().getData().get(0).getResourceId());
		assertEquals("1003", info(data.getResourceId()).error.getCode()); // the deleted user's session ended
		loginAsApplication();
		// Back in an application session, the same lookup is expected to give 1404 instead of
		// 1003.
		assertEquals("1404", info(data.getResourceId()).error.getCode());
	}

	@Test
	public void listCountFindListInGroup() throws Exception {
		loginAsApplication();
		String prefix = "lf-" + UUID.randomUUID();
		// The platform name is unique to this run, so the count service can only match the two
		// accounts created here.
		String platform = "os-" + prefix;
		Data a = create(prefix + "-a", "pw", platform);
		Data b = create(prefix + "-b", "pw", platform);

		Outcome count = new Outcome();
		User_CountService.NewInstance.getInputData().setPlatform(platform).execute(auth(), count);
		assertEquals("2", count.<User_CountService.ParametersOut>ok().getMessage().getData().getTotalItems());

		Outcome list = new Outcome();
		User_ListService.NewInstance.getInputData().setAccounts(a.getResourceId() + "," + b.getResourceId())
				.execute(auth(), list);
		// The list service takes the ids comma-separated, and the usernames are expected back in
		// that order.
		assertEquals(List.of(prefix + "-a", prefix + "-b"), each(list.<User_ListService.ParametersOut>ok().getMessage().getData(), Account::getUsername));

		Outcome find = new Outcome();
		// The name prefix matches both accounts. Offset 1 with items 1 asks for the second
		// single-item page, which is b, while paging still reports 2 in total.
		User_FindUsernameService.NewInstance.getInputData().setName(prefix).setItems("1").setOffset("1")
				.execute(auth(), find);
		User_FindUsernameService.ParametersOut found = find.ok();
		assertEquals(List.of(prefix + "-b"), each(found.getMessage().getData(), Account::getUsername));
		assertEquals("2", found.getMessage().getPaging().getTotalItems());

		Outcome group = new Outcome();
		UserGroup_CreateService.NewInstance.getInputData().setName("g-" + prefix).execute(auth(), group);
		String groupId = group.<UserGroup_CreateService.ParametersOut>ok().getMessage().getData().getResourceId();
		Outcome join = new Outcome();
		// Only b joins the group, so the in-group list should hold b alone.
		UserGroup_JoinService.NewInstance.getInputData().setResourceId(groupId).setId(b.getResourceId())
				.execute(auth(), join);
		join.ok();
		Outcome inGroup = new Outcome();
		User_ListInGroupService.NewInstance.getInputData().setGroupId(groupId).execute(auth(), inGroup);
		assertEquals(List.of(prefix + "-b"), each(inGroup.<User_ListInGroupService.ParametersOut>ok().getMessage().getData(), Account::getUsername));
	}

	@Test
	public void nearby() throws Exception {
		loginAsApplication();
		String prefix = "nb-" + UUID.randomUUID();
		// The latitude is drawn from -60 to 60, so lat + 0.05 and the query point stay valid
		// latitudes.
		double lat = -60 + Math.random() * 120;
		Data here = create(prefix + "-here", "pw", "android");
		Data far = create(prefix + "-far", "pw", "android");
		for (Object[] at : new Object[][] {{here, lat}, {far, lat + 0.05}}) { // 0.05 degrees of latitude: about 5.6 km
			Outcome o = new Outcome();
			UserLocation_UpdateService.NewInstance.getInputData().setResourceId(((Data) at[0]).getResourceId())
					.setLatitude(String.valueOf(at[1])).setLongitude("3.7")
					.execute(auth(), o);
			o.ok();
		}
		List<String> found = new ArrayList<String>();
		// The query point lies 0.005 degrees (about 0.56 km) north of here and 0.045 degrees
		// (about 5 km) south of far. With distance 1000 only here is expected; with 10000 both
		// are.
		for (String distance : new String[] {"1000", "10000"}) {
			Outcome o = new Outcome();
			User_NearbyService.NewInstance.getInputData().setLatitude(String.valueOf(lat + 0.005)).setLongitude("3.7")
					.setDistance(distance).execute(auth(), o);
			found.clear();
			for (Device d : o.<User_NearbyService.ParametersOut>ok().getMessage().getData()) {
				found.add(d.getResourceId());
				if (d.getResourceId().equals(here.getResourceId())) {
					// The stored latitude is expected back as the same string the update sent.
					assertEquals(String.valueOf(lat), d.getLatitude());
				}
			}
			assertTrue(found.contains(here.getResourceId()));
			// far must appear exactly when the distance is 10000.
			assertEquals(distance.equals("10000"), found.contains(far.getResourceId()));
		}
	}

	@Test
	public void passwordLostAndChange() throws Exception {
		loginAsApplication();
		String name = "pw-" + UUID.randomUUID();
		Data data = create(name, "forgotten", "android");
		Outcome lost = new Outcome();
		// The lost-password reply carries the user's id and a ticket. The change call below passes
		// only that ticket and the new password.
		User_PasswordLostService.NewInstance.getInputData().setUsername(name).execute(auth(), lost);
		User_PasswordLostService.ParametersOut out = lost.ok();
		assertEquals(data.getResourceId(), out.getMessage().getData().get(0).getResourceId());
		String ticket = out.getMessage().getTicket();
		assertNotNull(ticket);

		for (String expected : new String[] {null, "1404"}) { // the ticket works once
			Outcome change = new Outcome();
			User_PasswordChangeService.NewInstance.getInputData().setTicket(ticket).setPassword("renewed")
					.execute(auth(), change);
			change.await();
			// Compares error codes, with null standing for success: the first round should succeed
			// and the second should give 1404.
			assertEquals(expected, change.error == null ? null : change.error.getCode());
		}
		// Logging in with the new password shows that the first change took effect.
		loginAsUser(name, "renewed");
	}

	@Test
	public void aRetryKeepsThePasswordOutOfTheUrl() throws Exception {
		String name = "rp-" + UUID.randomUUID();
		// Three random passwords, sent in turn by the creation, the update and the ticket change.
		String[] passwords = {UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString()};
		// Each password-carrying call is preceded by loginAsApplicationWithAnExpiredToken and is
		// still expected to succeed.
		loginAsApplicationWithAnExpiredToken();
		Data data = create(name, passwords[0], "android");

		loginAsApplicationWithAnExpiredToken();
		Outcome update = new Outcome();
		User_UpdateService.NewInstance.getInputData().setResourceId(data.getResourceId()).setPassword(passwords[1])
				.execute(auth(), update);
		update.ok();

		Outcome lost = new Outcome();
		User_PasswordLostService.NewInstance.getInputData().setUsername(name).execute(auth(), lost);
		String ticket = lost.<User_PasswordLostService.ParametersOut>ok().getMessage().getTicket();
		loginAsApplicationWithAnExpiredToken();
		Outcome change = new Outcome();
		User_PasswordChangeService.NewInstance.getInputData().setTicket(ticket).setPassword(passwords[2])
				.execute(auth(), change);
		change.ok();
		loginAsUser(name, passwords[2]);
		// Every password used is checked, including the two that were later replaced.
		for (String password : passwords) {
			assertNotLogged(password);
		}
	}

	@Test
	public void takenUsernameIsRefused() throws Exception {
		loginAsApplication();
		String name = "dup-" + UUID.randomUUID();
		create(name, "pw", "android");
		Outcome o = new Outcome();
		// The second create reuses the name with a different password and is expected to be
		// refused with 1409.
		User_CreateService.NewInstance.getInputData().setUsername(name).setPassword("other")
				.execute(auth(), o);
		assertEquals("1409", o.await().error.getCode());
	}
}
