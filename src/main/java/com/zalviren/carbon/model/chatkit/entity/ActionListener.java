package com.zalviren.carbon.model.chatkit.entity;

import java.util.Map;

/**
 * A chat document that keeps its members' actions, keyed by member id.
 */
public interface ActionListener {

    Map<String, Action> getActionMap();
}
