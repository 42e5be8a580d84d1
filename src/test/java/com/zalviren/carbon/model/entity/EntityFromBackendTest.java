/*
 * Reads backend JSON:API text through the app's Moshi instance into a CarbonArrayDocument, turns
 * its resources into entities with the entity classes' factory methods and checks what those
 * entities expose. setUp initialises Realm and opens the default instance, which the connection
 * and component tests write to. tearDown empties it in a transaction and closes it, so no test
 * finds another test's objects.
 */
package com.zalviren.carbon.model.entity;

import android.app.Application;

import com.zalviren.carbon.model.entity.jsonapi.ComponentJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.ConnectionJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.PostJsonApi;
import com.zalviren.carbon.model.response.CarbonArrayDocument;
import com.zalviren.carbon.provider.network.helper.MoshiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Entities as the app builds them from the backend's JSON:API documents and finds them again in
 * Realm: the friend state of a user, the visible components of an event, a wall post's comments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityFromBackendTest {

    private Realm realm;

    @Before
    public void setUp() {
        Realm.init(RuntimeEnvironment.getApplication());
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.executeTransaction(r -> r.deleteAll());
        realm.close();
    }

    /**
     * The adapter is built for the raw document class, so the element type is whatever the caller
     * names; a wrong one shows only as a ClassCastException when an element is used.
     */
    @SuppressWarnings("unchecked")
    private static <T extends moe.banana.jsonapi2.ResourceIdentifier> CarbonArrayDocument<T> read(String json) throws Exception {
        return (CarbonArrayDocument<T>) MoshiHelper.getInstance().getMoshiInstance().adapter(CarbonArrayDocument.class).fromJson(json);
    }

    /**
     * Builds one connections resource, with status, source_id and target_id as attributes and the
     * related user as a users relationship.
     */
    private static String connection(long id, String status, long sourceId, long targetId, long userId) {
        return "{\"type\":\"connections\",\"id\":\"" + id + "\",\"attributes\":{\"status\":\"" + status + "\",\"source_id\":" + sourceId
                + ",\"target_id\":" + targetId + "},\"relationships\":{\"user\":{\"data\":{\"type\":\"users\",\"id\":\"" + userId + "\"}}}}";
    }

    @Test
    public void userFriendStateFollowsStoredConnection() throws Exception {
        // The current user is 1: they asked user 7, user 8 asked them, user 9 is a friend.
        CarbonArrayDocument<ConnectionJsonApi> page = read("{\"data\":[" + connection(50, "pending", 1, 7, 7) + ","
                + connection(51, "pending", 8, 1, 8) + "," + connection(52, "accepted", 9, 1, 9) + "],\"included\":["
                + "{\"type\":\"users\",\"id\":\"7\",\"attributes\":{\"first_name\":\"Ada\"}},{\"type\":\"users\",\"id\":\"8\"},{\"type\":\"users\",\"id\":\"9\"}]}");
        List<Connection> connections = new ArrayList<>();
        for (ConnectionJsonApi jsonApi : page) connections.add(Connection.fromConnectionJsonApi(jsonApi));
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(connections));

        // The connection takes the related user's id 7, not the resource id 50, and its user takes
        // the first_name of the included users resource.
        assertEquals(7L, connections.get(0).getId());
        assertEquals("Ada", connections.get(0).getUser().getFullName());
        // User 7's stored connection has source 1, so isSourceMyself holds; user 8's has source 8,
        // so it does not.
        User asked = User.getUnknownUser(7);
        assertTrue(asked.isPending() && asked.isSourceMyself() && !asked.isFriend());
        User asking = User.getUnknownUser(8);
        assertTrue(asking.isPending() && !asking.isSourceMyself());
        assertTrue(User.getUnknownUser(9).isFriend());
        // User 10 has no stored connection, so it is neither a friend nor pending.
        assertFalse(User.getUnknownUser(10).isFriend() || User.getUnknownUser(10).isPending());
    }

    @Test
    public void hiddenComponentIsLeftOutOfVisibleOnes() throws Exception {
        CarbonArrayDocument<ComponentJsonApi> page = read("{\"data\":["
                + "{\"type\":\"components\",\"id\":\"20\",\"attributes\":{\"event_id\":5,\"type_id\":2,\"settings\":{\"is_hidden\":false,\"is_review_enabled\":true}}},"
                + "{\"type\":\"components\",\"id\":\"21\",\"attributes\":{\"event_id\":5,\"type_id\":3,\"settings\":{\"is_hidden\":true}}}]}");
        List<Component> components = Component.fromJsonApi(page);
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(components));

        // Filtering through the settings link leaves out component 21, the only one with is_hidden
        // true.
        List<Component> visible = realm.where(Component.class).equalTo("eventId", 5L).equalTo("settings.isHidden", false).findAll();
        assertEquals(1, visible.size());
        assertEquals(20L, visible.get(0).getId());
        assertTrue(visible.get(0).isReviewEnabled());
        // The converted list still holds the hidden component; only the query leaves it out.
        assertTrue(components.get(1).isHidden());
    }

    @Test
    public void postHandsOutItsAuthorsAndKeepsOneCommentPerId() throws Exception {
        // Post 70's author is mini user 3 and its one comment, 80, is by mini user 4; included
        // lists mini user 4 with no attributes.
        CarbonArrayDocument<PostJsonApi> page = read("{\"data\":[{\"type\":\"posts\",\"id\":\"70\",\"attributes\":{\"component_id\":6,\"text\":\"Hi\"},"
                + "\"relationships\":{\"user\":{\"data\":{\"type\":\"mini_users\",\"id\":\"3\"}},\"comments\":{\"data\":[{\"type\":\"comments\",\"id\":\"80\"}]}}}],"
                + "\"included\":[{\"type\":\"mini_users\",\"id\":\"3\",\"attributes\":{\"first_name\":\"Bo\"}},{\"type\":\"mini_users\",\"id\":\"4\"},"
                + "{\"type\":\"comments\",\"id\":\"80\",\"attributes\":{\"post_id\":70,\"text\":\"Yes\"},\"relationships\":{\"user\":{\"data\":{\"type\":\"mini_users\",\"id\":\"4\"}}}}]}");
        List<User> users = new ArrayList<>();
        // fromJsonApi fills the given list with the authors, the post's author before the
        // comment's.
        Post post = Post.fromJsonApi(page, users).get(0);

        assertEquals(3L, users.get(0).getId());
        assertEquals(4L, users.get(1).getId());
        Comment edited = new Comment();
        edited.setId(80);
        // A comment whose id is already on the post replaces the stored one instead of being added
        // as a second.
        post.addComment(edited);
        assertEquals(1, post.getComments().size());
        assertTrue(post.getComments().get(0) == edited);
        // Removal goes by id, so the edited instance is the one dropped.
        post.removeComment(80);
        assertTrue(post.getComments().isEmpty());
    }
}
