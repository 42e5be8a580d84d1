package com.zalviren.carbon.model.chatkit;

import com.google.firebase.firestore.PropertyName;
import com.zalviren.carbon.model.chatkit.entity.Action;
import com.zalviren.carbon.model.chatkit.entity.ActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A one-on-one or group conversation document.
 */
public class Conversation implements ActionListener {

    private String id;
    @PropertyName("member_ids")
    private List<Long> memberIds = new ArrayList<>();
    private List<ChatUser> members = new ArrayList<>();
    @PropertyName("action_map")
    private Map<String, Action> actionMap = new HashMap<>();

    public String getId() {
        return id;
    }

    public List<Long> getMemberIds() {
        return memberIds;
    }

    public List<ChatUser> getMembers() {
        return members;
    }

    @Override
    public Map<String, Action> getActionMap() {
        return actionMap;
    }
}
