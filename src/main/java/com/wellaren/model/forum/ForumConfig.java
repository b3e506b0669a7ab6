/*
 * Raw string flags copied from the forum's /config answer. A flag that the answer lacks stays null
 * and counts as off.
 */
package com.wellaren.model.forum;

/**
 * The flags a forum gives for itself, each "1" when on.
 */
public class ForumConfig {
    public String signUpEnabled;
    public String guestPeopleEnabled;
    public String guestSearchEnabled;
    public String messageEnabled;
    public String conversationEnabled;
    public String restricted;
}
