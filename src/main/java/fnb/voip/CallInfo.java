package fnb.voip;

/**
 * One call of a VoipCall: the number at the other end.
 */
public class CallInfo {
    private final String number;

    public CallInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
