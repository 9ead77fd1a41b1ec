package ir.ralvitra.ontime.core.model;

/**
 * A service provider the user can log in to, with its names and addresses. contactus holds
 * "|"-separated entries, each starting with one of the TYPE_ markers, e.g.
 * "[telephone] 021 1234 5678|[email] info@example.com".
 */
public class Instance {
    public static final String TYPE_EMAIL = "[email]";
    public static final String TYPE_TELEGRAM = "[telegram]";
    public static final String TYPE_TELEPHONE = "[telephone]";
    public static final String TYPE_WEBSITE = "[website]";

    private String instanceid;
    private String faname;
    private String enname;
    private String help_address;
    private String socket_address;
    private String sms_number;
    private String contactus;

    public String getInstanceid() {
        return instanceid;
    }

    public String getFaname() {
        return faname;
    }

    public String getEnname() {
        return enname;
    }

    public String getHelp_address() {
        return help_address;
    }

    public String getSocket_address() {
        return socket_address;
    }

    public String getSms_number() {
        return sms_number;
    }

    public String getContactus() {
        return contactus;
    }
}
