/*
 * Holds one group entry: an id, a name, three time strings, an unread count, a gag flag, its
 * member list and a linked remote case.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

/**
 * 获取分组列表接口
 */

public class Group {

    private String      id;
    private String      name;
    private String      received_time;
    private String      sent_time;
    /**
     * sort_time is stored apart from sent_time and received_time, and nothing here sets it from
     * either, so ordering by it uses whatever value was given.
     */
    private String      sort_time;
    /**
     * Starts at 0 and no method here changes it; callers set the new value outright rather than
     * adding to it.
     */
    private int         unread_message;
    private boolean     is_gag;

    /**
     * The getter returns this list object itself, so changes a caller makes show here. The list is
     * null until set.
     */
    private List<GroupUsers> users;

    private RemoteCase  remote_case;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getReceived_time() {
        return received_time;
    }

    public RemoteCase getRemote_case() {
        return remote_case;
    }

    public String getSent_time() {
        return sent_time;
    }

    public String getSort_time() {
        return sort_time;
    }

    public int getUnread_message() {
        return unread_message;
    }

    public List<GroupUsers> getUsers() {
        return users;
    }

    public boolean is_gag() {
        return is_gag;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIs_gag(boolean is_gag) {
        this.is_gag = is_gag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReceived_time(String received_time) {
        this.received_time = received_time;
    }

    public void setRemote_case(RemoteCase remote_case) {
        this.remote_case = remote_case;
    }

    public void setSent_time(String sent_time) {
        this.sent_time = sent_time;
    }

    public void setSort_time(String sort_time) {
        this.sort_time = sort_time;
    }

    public void setUnread_message(int unread_message) {
        this.unread_message = unread_message;
    }

    public void setUsers(List<GroupUsers> users) {
        this.users = users;
    }
}
