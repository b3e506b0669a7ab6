/*
 * Wraps a small HTTP protocol: each request goes to a module's forum address plus a path, and the
 * reply body is parsed as Java properties. getForumAccount keeps one ForumAccount per module id,
 * and the load methods write their results into it for the screens to read. The session cookie and
 * token are single fields shared by all modules: signIn sets them, call sends them with every
 * request, and loadUser clears them when the forum rejects the session. signIn reaches the forum
 * of the most recent module call, so a call such as loadForumConfig must come first.
 */
package com.wellaren.service;

import com.wellaren.context.ConfigManager;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.ForumConfig;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.model.forum.ForumUser;
import com.wellaren.service.response.ServiceResult;
import com.wellaren.util.ErrorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The forum client. It talks HTTP to the forum address of a module; answers are "key=value" lines.
 * A sign-in gives a session cookie and a token, which every later call sends.
 */
public class ForumManager {
    /**
     * These are volatile because they are written by calls made on background tasks and read from
     * other threads.
     */
    public volatile String sessionCookie;
    public volatile String sessionToken;
    private final ConfigManager.Config config;
    /**
     * Guarded by the synchronized getForumAccount, the only method that touches it.
     */
    private final Map<Long, ForumAccount> accounts = new HashMap<>();
    /** The forum address of the module last called: signIn goes there. */
    private volatile String forumUrl;

    public ForumManager(ConfigManager.Config config) {
        this.config = config;
    }

    /**
     * The account is created on first request, so every caller asking for the same id gets the
     * same instance and sees the others' updates.
     */
    public synchronized ForumAccount getForumAccount(long moduleId) {
        ForumAccount account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccount();
            account.moduleId = moduleId;
            accounts.put(moduleId, account);
        }
        return account;
    }

    public void loadForumConfig(long moduleId) throws IOException {
        // The HTTP status isn't checked here. An error reply just carries no flags, every flag
        // then stays null, and ForumAccount reads that as off.
        Properties answer = call(moduleId, "GET", "/config", null).answer;
        ForumConfig forumConfig = new ForumConfig();
        forumConfig.signUpEnabled = answer.getProperty("sign_up");
        forumConfig.guestPeopleEnabled = answer.getProperty("guest_people");
        forumConfig.guestSearchEnabled = answer.getProperty("guest_search");
        forumConfig.messageEnabled = answer.getProperty("message");
        forumConfig.conversationEnabled = answer.getProperty("conversation");
        forumConfig.restricted = answer.getProperty("restricted");
        // A new ForumConfig replaces the old one whole, so no flag from an earlier load lingers.
        getForumAccount(moduleId).forumConfig = forumConfig;
    }

    public boolean hasSession() {
        return sessionCookie != null;
    }

    /**
     * Signs in at the forum last called; false when the forum refuses or either value is null.
     */
    public boolean signIn(String userName, String password) throws IOException {
        // Preferences returns null for credentials never stored, and those end here without a
        // request.
        if (userName == null || password == null) {
            return false;
        }
        // The body is form-encoded. URLEncoder turns "a b&c" into "a+b%26c", so a password
        // containing & or = keeps to its own field.
        Reply reply = call(forumUrl, "POST", "/signin", "user=" + URLEncoder.encode(userName, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        if (reply.code != HttpURLConnection.HTTP_OK) {
            return false;
        }
        // Only the part before the first ';' is kept: "sid=abc; Path=/" becomes "sid=abc", which
        // is the form a Cookie request header takes.
        sessionCookie = reply.cookie.split(";")[0];
        sessionToken = reply.answer.getProperty("token");
        return true;
    }

    /**
     * Loads the user of the session; a session the forum no longer knows is dropped.
     */
    public void loadUser(long moduleId) throws IOException {
        // Without a session there is no user to ask for, so the account's user is left as it was.
        if (!hasSession()) {
            return;
        }
        Reply reply = call(moduleId, "GET", "/user", null);
        ForumAccount account = getForumAccount(moduleId);
        if (reply.code == HttpURLConnection.HTTP_OK) {
            ForumUser user = new ForumUser();
            user.userId = reply.answer.getProperty("user_id");
            user.userName = reply.answer.getProperty("user_name");
            user.avatarUrl = reply.answer.getProperty("avatar_url");
            account.user = user;
        } else {
            account.user = null;
            sessionCookie = null;
            sessionToken = null;
        }
    }

    /**
     * Ends the session on the forum; false when the forum can't be reached or knew no session.
     */
    public boolean signOut(long moduleId) {
        try {
            // Only the forum's answer is reported; the local cookie and token are not touched
            // here. A network error is logged and becomes false.
            return call(moduleId, "POST", "/signout", null).code == HttpURLConnection.HTTP_OK;
        } catch (IOException ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /**
     * Config first, then user, as two separate requests. An IOException from the config load skips
     * the user load.
     */
    public void refreshAccount(long moduleId) throws IOException {
        loadForumConfig(moduleId);
        loadUser(moduleId);
    }

    public ServiceResult<ForumStatistics> getStatistics(long moduleId) throws IOException {
        Reply reply = call(moduleId, "GET", "/statistics", null);
        ServiceResult<ForumStatistics> result = new ServiceResult<>();
        // The message is read whatever the outcome, so a failure can carry the forum's own text.
        result.success = reply.code == HttpURLConnection.HTTP_OK;
        result.message = reply.answer.getProperty("message");
        if (result.success) {
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = number(reply.answer, "threads");
            statistics.totalPosts = number(reply.answer, "posts");
            statistics.totalMembers = number(reply.answer, "members");
            statistics.activeMembers = number(reply.answer, "active_members");
            statistics.totalOnline = number(reply.answer, "online");
            statistics.guestOnline = number(reply.answer, "guests_online");
            result.data = statistics;
            // Only a success replaces the account's statistics. After a failure the account keeps
            // the last ones loaded.
            getForumAccount(moduleId).statistics = statistics;
        }
        return result;
    }

    /**
     * A missing key gives null. A non-numeric value throws NumberFormatException, which propagates
     * out of getStatistics.
     */
    private static Long number(Properties answer, String key) {
        String value = answer.getProperty(key);
        return value == null ? null : Long.valueOf(value);
    }

    private Reply call(long moduleId, String method, String path, String body) throws IOException {
        // moduleId must be a configured module. Its address is read from the config on every call,
        // so a changed forumUrl takes effect at once, and it is remembered for signIn.
        forumUrl = config.modules.get(moduleId).forumUrl;
        return call(forumUrl, method, path, body);
    }

    private Reply call(String url, String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        // Both headers go out together, decided by the cookie alone.
        if (sessionCookie != null) {
            connection.setRequestProperty("Cookie", sessionCookie);
            connection.setRequestProperty("X-Token", sessionToken);
        }
        if (body != null) {
            // setDoOutput must come before getOutputStream. The body is sent as UTF-8 bytes.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        // getResponseCode sends the request, with any body, and waits for the status.
        reply.code = connection.getResponseCode();
        reply.cookie = connection.getHeaderField("Set-Cookie");
        // For 4xx and 5xx the body comes from the error stream, which may be null, and the answer
        // then stays empty. Properties.load reads lines such as "token=xyz".
        try (InputStream in = reply.code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) {
                reply.answer.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } finally {
            // Runs even when reading fails, so the connection is always released.
            connection.disconnect();
        }
        return reply;
    }

    /**
     * answer starts out empty, so callers can use getProperty without a null check.
     */
    private static final class Reply {
        int code;
        String cookie;
        final Properties answer = new Properties();
    }
}
