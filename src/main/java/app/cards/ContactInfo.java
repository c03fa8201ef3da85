package app.cards;

/**
 * How a contact ad reaches the user: by mail, sms or phone, or none of them.
 */
public class ContactInfo {

    private final String type;

    ContactInfo(String type) {
        this.type = type;
    }

    public boolean isMail() {
        return "mail".equals(type);
    }

    public boolean isSms() {
        return "sms".equals(type);
    }

    public boolean isPhone() {
        return "phone".equals(type);
    }
}
