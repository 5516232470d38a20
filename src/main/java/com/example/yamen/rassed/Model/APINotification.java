/*
 * Wraps the reply of the notification list calls, getListeNotificationDesc and its by-user and
 * by-filter forms: an error flag, a message and a Notification array.
 */
package com.example.yamen.rassed.Model;

public class APINotification {
    private boolean error;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public Notification[] getNotification() {
        return notifications;
    }

    public void setNotification(Notification[] notification) {
        this.notifications = notification;
    }

    /**
     * The accessors are named in the singular but work on this array. It is null until set, and
     * the getter returns the stored array itself.
     */
    private Notification[] notifications;

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    private String error_msg;
}
