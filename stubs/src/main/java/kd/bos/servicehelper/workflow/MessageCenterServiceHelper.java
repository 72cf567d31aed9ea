// Stand-in for the Kingdee platform's MessageCenterServiceHelper: the message center keeps the messages sent
// (getSentMessages), each given a new id, and answers success with those ids.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.orm.DataStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        List<Long> ids = new ArrayList<>();
        for (MessageInfo message : messages) {
            message.setId(DataStore.newId());
            ids.add(message.getId());
            SENT.add(message);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("successMsgIds", ids);
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("description", "");
        result.put("data", data);
        return result;
    }

    /** Sends one message; its id. */
    public static long sendMessage(MessageInfo message) {
        message.setId(DataStore.newId());
        SENT.add(message);
        return message.getId();
    }

    /** The messages sent so far, oldest first. */
    public static List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }

    /** Forgets the messages sent: the host starts again. */
    public static void reset() {
        SENT.clear();
    }
}
