/*
 * Checks message delivery by target: a single user, a group narrowed to a platform, and a platform
 * alone. Each recipient's inbox is then listed after logging in as that user. Two fresh users join
 * one new group: a uses "android", and b uses a platform name made unique by a UUID. That way,
 * platform-targeted messages can only reach b. A second test sends to a group id that does not
 * exist and expects the not-found code.
 */
package soa.api.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.pelmerex.GeoQTest;

import soa.api.group.UserGroup_CreateService;
import soa.api.group.UserGroup_JoinService;
import soa.api.message.Message;

public class MessagingTest extends GeoQTest {

	/**
	 * Sets the text and a URL built from it, then awaits the reply. Returning the Outcome lets
	 * callers check either success or error.
	 */
	private static Outcome send(Messaging_SendService.ParametersIn in, String text) throws Exception {
		Outcome o = new Outcome();
		in.setText(text).setUrl("http://example.org/" + text).execute(auth(), o);
		return o.await();
	}

	private static Messaging_ListService.ParametersOut.SimplifiedMessage list(String items, String offset) throws Exception {
		Outcome o = new Outcome();
		// Items and offset may be null, as in the first user's call, leaving paging to the server.
		// This helper sets type to "message" on every call.
		Messaging_ListService.NewInstance.getInputData().setItems(items).setOffset(offset).setType("message").execute(auth(), o);
		return ((Messaging_ListService.ParametersOut) o.ok()).getMessage();
	}

	@Test
	public void sendToUserGroupAndPlatformThenList() throws Exception {
		loginAsApplication();
		String unique = UUID.randomUUID().toString();
		String platform = "ios-" + unique;
		String a = newUser("a-" + unique, "android");
		String b = newUser("b-" + unique, platform);
		Outcome created = new Outcome();
		UserGroup_CreateService.NewInstance.getInputData().setName("g-" + unique).execute(auth(), created);
		String group = ((UserGroup_CreateService.ParametersOut) created.ok()).getMessage().getData().getResourceId();
		for (String user : new String[] {a, b}) {
			Outcome joined = new Outcome();
			// Both users join, so a group message could reach either unless the platform narrows
			// it.
			UserGroup_JoinService.NewInstance.getInputData().setResourceId(group).setId(user).execute(auth(), joined);
			joined.ok();
		}

		Outcome toA = send(Messaging_SendService.NewInstance.getInputData().setUserId(a), "one");
		String one = ((Messaging_SendService.ParametersOut) toA.ok()).getMessage().getData().getResourceId();
		// Sent to the group but limited to b's platform, so only b should receive "two".
		send(Messaging_SendService.NewInstance.getInputData().setGroupId(group).setPlatform(platform), "two").ok();
		send(Messaging_SendService.NewInstance.getInputData().setPlatform(platform), "three").ok();

		// From here the lists are read as the logged-in user, not the application.
		loginAsUser("a-" + unique, "pw");
		List<Message> ofA = list(null, null).getData();
		// User a gets only "one", since "two" and "three" were limited to b's platform.
		assertEquals(1, ofA.size());
		assertEquals(one, ofA.get(0).getResourceId());
		assertEquals("http://example.org/one", ofA.get(0).getUrl());

		loginAsUser("b-" + unique, "pw");
		// b holds "two" and "three", a total of "2". Offset 1 with one item should give the later
		// message, "three", which must carry a timestamp.
		Messaging_ListService.ParametersOut.SimplifiedMessage page = list("1", "1");
		assertEquals("2", page.getPaging().getTotalItems());
		assertEquals("three", page.getData().get(0).getText());
		assertTrue(page.getData().get(0).getTimestamp() != null);
	}

	@Test
	public void sendToUnknownGroupFails() throws Exception {
		loginAsApplication();
		Outcome o = send(Messaging_SendService.NewInstance.getInputData().setGroupId("no-such-group"), "lost");
		// The unknown group ends in the error branch with code "1404".
		assertEquals("1404", o.error.getCode());
	}
}
