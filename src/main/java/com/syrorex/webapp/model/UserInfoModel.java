package com.syrorex.webapp.model;

/**
 * The current user: the id it logs in with, its database id on the server (none for a guest) and
 * its display name.
 */
public class UserInfoModel {

    /**
     * A plain holder where any field may be null. userDbId stays null for a guest.
     */
    private String userId;
    private String userDbId;
    private String userName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserDbId() {
        return userDbId;
    }

    public void setUserDbId(String userDbId) {
        this.userDbId = userDbId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
