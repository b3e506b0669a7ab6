/*
 * The signed-in user as the forum's /user answer gives it, all as strings.
 */
package com.wellaren.model.forum;

public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
}
