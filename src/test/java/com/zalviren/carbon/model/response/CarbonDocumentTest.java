/*
 * Parses JSON:API text with the app's Moshi instance into the two document types and checks what
 * each exposes. read casts the adapter's result to whatever type the caller assigns it to, so the
 * class passed in and the declared type have to agree.
 */
package com.zalviren.carbon.model.response;

import com.zalviren.carbon.model.entity.jsonapi.SessionExchangeJoinJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionJsonApi;
import com.zalviren.carbon.provider.network.helper.MoshiHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The backend's JSON:API documents as the app reads them: a page with its paging links and total,
 * and a session join refused for a time conflict.
 */
public class CarbonDocumentTest {

    @SuppressWarnings("unchecked")
    private static <D> D read(Class<?> documentClass, String json) throws Exception {
        return (D) MoshiHelper.getInstance().getMoshiInstance().adapter(documentClass).fromJson(json);
    }

    @Test
    public void pageCarriesItsResourcesNextLinkAndTotal() throws Exception {
        // Track 300 gets its name only from the included array, so the assertion on it checks that
        // relationships are resolved against included.
        CarbonArrayDocument<SessionJsonApi> page = read(CarbonArrayDocument.class, "{\"data\":[{\"type\":\"sessions\",\"id\":\"400\","
                + "\"attributes\":{\"name\":\"Opening\",\"start_time\":1893481200},"
                + "\"relationships\":{\"tracks\":{\"data\":[{\"type\":\"tracks\",\"id\":\"300\"}]}}}],"
                + "\"included\":[{\"type\":\"tracks\",\"id\":\"300\",\"attributes\":{\"name\":\"Keynotes\"}}],"
                + "\"meta\":{\"pagination\":{\"total_count\":21,\"total_pages\":2}},\"links\":{\"next\":\"?page[number]=2\"}}");

        assertEquals(1893481200L, page.get(0).getStartTime());
        assertEquals("Keynotes", page.get(0).getTrackJsonApiList().get(0).getName());
        // total_count arrives as a Long; total_pages is not checked.
        assertEquals(Long.valueOf(21), page.getMetaJsonApi().getPagination().getTotalCount());
        assertEquals("?page[number]=2", page.getLinkJsonApi().getNext());
        // A document without errors has no first error meta.
        assertNull(page.getFirstErrorMetaJsonApi());
    }

    @Test
    public void refusedJoinCarriesErrorCodeTextAndConflictingSessions() throws Exception {
        // A reply can carry data and errors together: here the join resource and one error whose
        // meta lists the conflicting session.
        CarbonObjectDocument<SessionExchangeJoinJsonApi> reply = read(CarbonObjectDocument.class, "{\"data\":{\"type\":\"session_exchange_joins\",\"id\":\"9\","
                + "\"attributes\":{\"session_id\":401,\"is_attending\":false}},"
                + "\"errors\":[{\"code\":\"v4/sessions#join#session_conflict\",\"title\":\"Time conflict\",\"detail\":\"You joined another session then.\","
                + "\"meta\":{\"data\":[{\"type\":\"session_conflicts\",\"id\":\"400\",\"attributes\":{\"name\":\"Opening\"}}]}}]}");

        assertEquals(401L, reply.get().getSessionId());
        // The error's code, title and detail come back as retCode, retTitle and retMessage.
        assertEquals("v4/sessions#join#session_conflict", reply.getRetCode());
        assertEquals("Time conflict", reply.getRetTitle());
        assertEquals("You joined another session then.", reply.getRetMessage());
        // The error's meta data is read as a list of resources, each with its id and name.
        assertEquals("400", reply.getFirstErrorMetaJsonApi().getArrayDocumentData().get(0).getId());
        assertEquals("Opening", reply.getFirstErrorMetaJsonApi().getArrayDocumentData().get(0).getName());
    }
}
