package com.zalviren.carbon.model.entity;

import java.util.List;

/**
 * The sessions that kept a join from happening, handed on with the session_conflict error.
 */
public class ConflictedSessionHolder {

    private final List<ConflictedSession> conflictedSessions;

    public ConflictedSessionHolder(List<ConflictedSession> conflictedSessions) {
        this.conflictedSessions = conflictedSessions;
    }

    public List<ConflictedSession> getConflictedSessions() {
        return conflictedSessions;
    }
}
