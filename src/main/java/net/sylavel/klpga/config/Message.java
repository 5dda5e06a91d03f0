/*
 * Jackson-bound push message: delivery time, action type, group code, contest code, round and a
 * nested Aps with the visible content. Jackson builds it through the annotated constructor,
 * recursing into Aps for the "aps" key; the no-arg constructor and setters let code fill one field
 * at a time. toString prints a log block that embeds the Aps dump.
 */
package net.sylavel.klpga.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Message {

    /**
     * Raw string from the "notify_dtime" key; no parsing or format check is done here.
     */
    private String notificationDTime;
    private String actionType;
    /**
     * Filled from the "group_code" key rather than a key named after the field, so the JSON
     * property name, not the field name, decides the mapping.
     */
    private String msgType;
    private String contestCode;
    private String round;
    /**
     * Null when the payload has no "aps" object.
     */
    private Aps aps;

    @JsonCreator
    public Message(
            @JsonProperty("notify_dtime") String notificationDTime,
            @JsonProperty("action_type") String actionType,
            @JsonProperty("group_code") String msgType,
            @JsonProperty("contest_code") String contestCode,
            @JsonProperty("round") String round,
            @JsonProperty("aps") Aps aps
    ) {
        this.notificationDTime = notificationDTime;
        this.actionType = actionType;
        this.msgType = msgType;
        this.contestCode = contestCode;
        this.round = round;
        this.aps = aps;
    }

    public Message() {
    }

    public String getNotificationDTime() {
        return notificationDTime;
    }

    public void setNotificationDTime(String notificationDTime) {
        this.notificationDTime = notificationDTime;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getContestCode() {
        return contestCode;
    }

    public void setContestCode(String contestCode) {
        this.contestCode = contestCode;
    }

    public String getRound() {
        return round;
    }

    public void setRound(String round) {
        this.round = round;
    }

    public Aps getAps() {
        return aps;
    }

    public void setAps(Aps aps) {
        this.aps = aps;
    }

    @Override
    public String toString() {
        // String concatenation calls aps.toString(), so the whole Aps block is nested inside this
        // one; a null aps prints "null" instead of throwing.
        return "\n========================================================================================================\n" +
                "                                    [ actionType : " + actionType + " ]\n" +
                "========================================================================================================\n" +
                "\n" +
                "[\n" +
                "[" + "   - " + String.format("%-20s", "msgType") + "] = " + msgType + "\n" +
                "[" + "   - " + String.format("%-20s", "contestCode") + "] = " + contestCode + "\n" +
                "[" + "   - " + String.format("%-20s", "round") + "] = " + round + "\n" +
                "[" + "   - " + String.format("%-20s", "notificationDTime") + "] = " + notificationDTime + "\n" +
                "[" + "   - " + String.format("%-20s", "aps") + "] = " + aps + "\n" +
                "]\n" +
                "========================================================================================================\n";
    }

    /**
     * Names the values actionType is expected to hold; the field stays a String, so compare with
     * ActionType.T.name() or use valueOf, which throws IllegalArgumentException for any other
     * string.
     */
    public enum ActionType {
        /*
            T - Text
            U - Url
         */
        T,// text
        U// url
    }

}
