// Stand-in for the Kingdee platform's MessageChannels: the channels a message is sent through, by number.
package kd.bos.message.api;

public enum MessageChannels {
    SMS("sms"),
    EMAIL("email"),
    YUNZHIJIA("yunzhijia"),
    WEIXINQY("weixinqy"),
    DINGDING("dingding"),
    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return number;
    }
}
