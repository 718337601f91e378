/*
 * Plain record of one notification entry, with public mutable fields that NotificationAdapter
 * reads when it binds a row.
 */
package com.syrorex.webapp.datamember;

public class DataMembers_Page_Menu {
    public String postTitle;
    public String postdescription;
    public String posturl;
    public String postContent;
    public String imgurl;
    public String date;
    public String value;
    public String messageId;
    public String receiveId;
    public Long readDatetime;
}
