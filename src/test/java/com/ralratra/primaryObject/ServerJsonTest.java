/*
 * Builds User and Message from JSON objects shaped like back-end replies and checks each getter
 * against the key that feeds it. The interests string is split on commas into integers, and an
 * empty string gives an empty list. The same list object comes back on each call, as adding to it
 * shows.
 */
package com.ralratra.primaryObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerJsonTest {

    @Test
    public void userIsReadFromGetUserReply() throws Exception {
        User user = new User(new JSONObject(
                "{\"s_r_c\":0,\"u_i\":42,\"u_n\":\"Anna\",\"u_g\":1,\"u_b_d\":\"1990-3-5\",\"u_int\":\"3,7\"}"));

        assertEquals(42, user.getId());
        assertEquals("Anna", user.getName());
        assertEquals(1, user.getGender());
        assertEquals("1990-3-5", user.getBirthDate());
        assertEquals(Arrays.asList(3, 7), user.getInterests());

        // Adding 9 to the returned list makes the next call report 3 items, so the getter hands
        // back the user's own list.
        user.getInterests().add(9);
        assertEquals(3, user.getInterests().size());

        User withoutInterests = new User(new JSONObject(
                "{\"u_i\":5,\"u_n\":\"Ivan\",\"u_g\":0,\"u_b_d\":\"\",\"u_int\":\"\"}"));
        assertTrue(withoutInterests.getInterests().isEmpty());
    }

    @Test
    public void messageIsReadFromGetMessagesElement() throws Exception {
        JSONObject element = new JSONObject(
                "{\"msg_i\":88,\"u_i\":42,\"msg_t\":\"I'm at the entrance\",\"c_t\":1767268000}");
        // The meeting id is read from a key put on the element after the literal is parsed.
        element.put("m_i", 17);

        Message message = new Message(element);

        assertEquals(88, message.getId());
        assertEquals(17, message.getMeetingId());
        assertEquals(42, message.getSenderId());
        assertEquals("I'm at the entrance", message.getText());
        // The creation time is kept as the given number.
        assertEquals(1767268000, message.getCreationTime());
    }
}
