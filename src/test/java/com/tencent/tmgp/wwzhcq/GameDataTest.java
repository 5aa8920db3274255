/*
 * Checks that role data the page sends through submitGameInfo and upGameInfo reaches the server's
 * records and roles lists with a channel id added, and that MainActivity logs each callback as its
 * status code followed by a label. A payload naming an unknown game id is refused, logged with -1
 * and stored nowhere.
 */
package com.tencent.tmgp.wwzhcq;

import com.tencent.tmgp.wwzhcq.weblib.view.GWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GameDataTest extends AppTestCase {

    /**
     * Carries no channel_id, so the 2001 asserted below must be added by the app.
     */
    private static final String ROLE = "{\"role_id\":\"r7\",\"role_name\":\"剑客\",\"role_level\":\"12\",\"server_id\":\"3\",\"server_name\":\"三区\"}";

    /** Idles until MainActivity has logged the callback's status and message. */
    private static void awaitNotify(final String start) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
                    // Messages are matched by prefix with the status first, so 0 and -1 outcomes
                    // of the same call are told apart even though earlier log entries stay in the
                    // list.
                    if (item.msg.startsWith(start)) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void gameInfoAndNewRolesReachTheServerAndNotifyTheGame() throws Exception {
        MainActivity main = loginWithQq();
        GWebView.JsBridge bridge = (GWebView.JsBridge) shadowOf(findGameView(main)).getJavascriptInterface("gzyx");

        bridge.submitGameInfo(ROLE);
        awaitNotify("0提交用户信息");
        bridge.upGameInfo(ROLE);
        awaitNotify("0创建角色");
        // records holds the submitGameInfo data and roles the upGameInfo data; both must carry the
        // role fields and channel_id 2001.
        for (Map<String, String> sent : Arrays.asList(server.records.get(0), server.roles.get(0))) {
            assertEquals("r7", sent.get("role_id"));
            assertEquals("剑客", sent.get("role_name"));
            assertEquals("12", sent.get("role_level"));
            assertEquals("三区", sent.get("server_name"));
            assertEquals("2001", sent.get("channel_id"));
        }

        // The server refuses an unknown game: both callbacks get -1.
        bridge.submitGameInfo("{\"game_id\":\"9\",\"role_id\":\"r8\"}");
        awaitNotify("-1提交用户信息");
        bridge.upGameInfo("{\"game_id\":\"9\",\"role_id\":\"r8\"}");
        awaitNotify("-1创建角色");
        // Both sizes stay at 1, so the refused requests added no entries.
        assertEquals(1, server.records.size());
        assertEquals(1, server.roles.size());
    }
}
