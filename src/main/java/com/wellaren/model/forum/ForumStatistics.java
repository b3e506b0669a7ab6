/*
 * The fields are boxed Longs so that an absent number stays null instead of reading as 0.
 */
package com.wellaren.model.forum;

/**
 * A forum's numbers, each null when the forum gives none.
 */
public class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
