/*
 * A Serializable holder for an id card string, a member point string and a PushRemoteCase, each
 * with a getter and a setter.
 */
package com.weltabex.doctorapp.entity;

import java.io.Serializable;

public class Payload implements Serializable {

    private String id_card;

    private PushRemoteCase remote_case;

    /**
     * member_point is plain text here, not the MemberPoint class.
     */
    private String member_point;

    public String getId_card() {
        return id_card;
    }

    public String getMember_point() {
        return member_point;
    }

    public PushRemoteCase getRemote_case() {
        return remote_case;
    }

    public void setId_card(String id_card) {
        this.id_card = id_card;
    }

    public void setMember_point(String member_point) {
        this.member_point = member_point;
    }

    public void setRemote_case(PushRemoteCase remote_case) {
        this.remote_case = remote_case;
    }
}
