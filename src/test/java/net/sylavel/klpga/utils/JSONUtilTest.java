/*
 * Checks that JSONUtil.jsonParse maps a push payload onto Message, including its nested aps
 * object, and that a payload it cannot map gives null rather than an exception.
 */
package net.sylavel.klpga.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.sylavel.klpga.config.Message;

import org.json.JSONObject;
import org.junit.Test;

public class JSONUtilTest {

    @Test
    public void pushPayloadMapsOntoMessageAndAps() throws Exception {
        // The unknown "extra" key must not stop the mapping, and group_code is read back through
        // getMsgType.
        Message message = JSONUtil.jsonParse(new JSONObject("{\"notify_dtime\":\"20261217\",\"action_type\":\"U\","
                + "\"group_code\":\"3\",\"contest_code\":\"C1\",\"round\":\"2\",\"extra\":1,"
                + "\"aps\":{\"alert\":\"본문\",\"title\":\"제목\",\"link_url\":\"https://golfapp.example/m\","
                + "\"popup_image\":\"p.png\",\"banner_image\":\"b.png\"}}"), Message.class);
        assertEquals("20261217", message.getNotificationDTime());
        assertEquals("U", message.getActionType());
        assertEquals("3", message.getMsgType());
        assertEquals("C1", message.getContestCode());
        assertEquals("2", message.getRound());
        assertEquals("제목", message.getAps().getTitle());
        assertEquals("https://golfapp.example/m", message.getAps().getLinkUrl());
        assertEquals("p.png", message.getAps().getPopupImage());
    }

    @Test
    public void payloadThatCannotBeMappedGivesNull() throws Exception {
        // aps is a string here, not the object Message expects, so the mapping fails and null is
        // returned.
        assertNull(JSONUtil.jsonParse(new JSONObject("{\"aps\":\"not an object\"}"), Message.class));
    }
}
