/*
 * A mutable holder that ForumManager's loads fill: user, config and statistics are written there
 * and read by the screens.
 */
package com.wellaren.model.forum;

/**
 * One forum module's account: the forum's config, the signed-in user (null when signed out) and
 * the last statistics loaded. The forum manager hands out one instance per module.
 */
public class ForumAccount {
    public long moduleId;
    public ForumConfig forumConfig;
    public ForumUser user;
    public ForumStatistics statistics;

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchAllowed() {
        // Each check is false while forumConfig is still null, so before the config load the
        // account offers none of these. "1".equals also stays false when a flag is missing.
        return forumConfig != null && "1".equals(forumConfig.guestSearchEnabled);
    }

    public boolean isMessageSupported() {
        return forumConfig != null && "1".equals(forumConfig.messageEnabled);
    }

    public boolean isConversationSupported() {
        return forumConfig != null && "1".equals(forumConfig.conversationEnabled);
    }

    public boolean isRestricted() {
        return forumConfig != null && "1".equals(forumConfig.restricted);
    }
}
