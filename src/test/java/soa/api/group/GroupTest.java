/*
 * Drives the user-group services end to end through the base test's logged-in connection. A group
 * is created, found both in the full list and in a one-item page, and looked up by name. A fresh
 * user then joins and leaves it, and finally the group is deleted. Each call fills a new Outcome
 * whose ok() yields the reply, cast to the service's output type. The steps must run in this
 * order, because each later check relies on the group or membership that the earlier ones set up.
 */
package soa.api.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.pelmerex.GeoQTest;


public class GroupTest extends GeoQTest {

	/** Registers a user (the default connection must be logged in) and answers its account id. */
	private static List<Data> subscription(String userId) throws Exception {
		// Answers the groups the given user belongs to. The test compares its size and names
		// before and after the join and leave calls.
		Outcome o = new Outcome();
		UserGroup_SubscriptionService.NewInstance.getInputData().setId(userId).execute(auth(), o);
		return ((UserGroup_SubscriptionService.ParametersOut) o.ok()).getMessage().getData();
	}

	/**
	 * Answers the groups whose name matches the given text. The test passes its random UUID, so
	 * only its own group should match.
	 */
	private static List<Data> findGroupname(String name) throws Exception {
		Outcome o = new Outcome();
		UserGroup_FindGroupnameService.NewInstance.getInputData().setName(name).execute(auth(), o);
		return ((UserGroup_FindGroupnameService.ParametersOut) o.ok()).getMessage().getData();
	}

	@Test
	public void createListFindJoinLeaveDelete() throws Exception {
		loginAsApplication();
		// The UUID makes the user and group names unique to this run.
		String unique = UUID.randomUUID().toString();
		String user = newUser("member-" + unique, "android");

		Outcome created = new Outcome();
		UserGroup_CreateService.NewInstance.getInputData().setName("group " + unique).setDescription("Friends").setKey("k1")
				.execute(auth(), created);
		String group = ((UserGroup_CreateService.ParametersOut) created.ok()).getMessage().getData().getResourceId();

		Outcome listed = new Outcome();
		UserGroup_ListService.NewInstance.getInputData().execute(auth(), listed);
		List<Data> all = ((UserGroup_ListService.ParametersOut) listed.ok()).getMessage().getData();
		// The new group must appear in the full list with the key sent at creation.
		assertTrue(all.stream().anyMatch(g -> g.getResourceId().equals(group) && g.getKey().equals("k1")));
		Outcome paged = new Outcome();
		// Asks for one item at the last offset. With 5 groups listed, offset "4" should yield one
		// group and a total of "5", provided no group is added between the two list calls.
		UserGroup_ListService.NewInstance.getInputData().setItems("1").setOffset(String.valueOf(all.size() - 1)).execute(auth(), paged);
		UserGroup_ListService.ParametersOut.SimplifiedMessage page = ((UserGroup_ListService.ParametersOut) paged.ok()).getMessage();
		assertEquals(1, page.getData().size());
		assertEquals(String.valueOf(all.size()), page.getPaging().getTotalItems());

		List<Data> found = findGroupname(unique);
		assertEquals(1, found.size());
		// The description sent at creation comes back through the name search.
		assertEquals("Friends", found.get(0).getDescription());

		Outcome joined = new Outcome();
		UserGroup_JoinService.NewInstance.getInputData().setResourceId(group).setId(user).execute(auth(), joined);
		// The join reply carries the joined group as its first entry.
		assertEquals(group, ((UserGroup_JoinService.ParametersOut) joined.ok()).getMessage().getData().get(0).getResourceId());
		List<Data> mine = subscription(user);
		// The fresh user belongs to no other group, so the join leaves exactly one.
		assertEquals(1, mine.size());
		assertEquals("group " + unique, mine.get(0).getName());

		Outcome left = new Outcome();
		UserGroup_LeaveService.NewInstance.getInputData().setResourceId(group).setId(user).execute(auth(), left);
		left.ok();
		// Once the user has left, their subscription list is empty again.
		assertTrue(subscription(user).isEmpty());

		Outcome deleted = new Outcome();
		UserGroup_DeleteService.NewInstance.getInputData().setResourceId(group).execute(auth(), deleted);
		deleted.ok();
		// After deletion, the unique name no longer matches any group.
		assertTrue(findGroupname(unique).isEmpty());
	}
}
