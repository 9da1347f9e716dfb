package net.dalsalix.mc.cdv.model;

/**
 * A feedback mail from the web view; attachLog asks for the log to be attached.
 */
public class Feedback {
    private String email;
    private String subject;
    private String message;
    private boolean attachLog;

    public String getEmail() {
        return email;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public boolean isAttachLog() {
        return attachLog;
    }
}
