package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.SessionConflictJsonApi;

import java.util.List;

/**
 * A session the user already joined that overlaps one they try to join. Times are epoch seconds.
 */
public class ConflictedSession {

    private long id;
    private long componentId;
    private String name;
    private long startTime;
    private long endTime;

    public static List<ConflictedSession> fromJsonApi(List<SessionConflictJsonApi> jsonApis) {
        return JsonApiIds.convert(jsonApis, jsonApi -> {
            ConflictedSession session = new ConflictedSession();
            session.id = JsonApiIds.idOf(jsonApi);
            session.componentId = jsonApi.getComponentId();
            session.name = jsonApi.getName();
            session.startTime = jsonApi.getStartTime();
            session.endTime = jsonApi.getEndTime();
            return session;
        });
    }

    /**
     * The session as the agenda lists show it.
     */
    public Session toSession() {
        Session session = new Session();
        session.setId(id);
        session.setName(name);
        session.setStartTime(startTime);
        session.setEndTime(endTime);
        return session;
    }
}
