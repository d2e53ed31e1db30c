/*
 * Holds the SDK settings as plain mutable fields, with nothing validated. A new instance has
 * Firebase and location off, both channels null and the icon 0. SdkTest saves one through
 * ConfigStore and expects the loaded copy to report the same values.
 */
package com.ralterel.sdk;

public final class RalterelConfiguration {
    private boolean firebaseEnabled;
    private String highPriorityChannel;
    private String lowPriorityChannel;
    private boolean locationEnabled;
    /**
     * A drawable resource id, such as R.drawable.ralterel_notification_icon in the tests; it stays
     * 0 until set.
     */
    private int notificationSmallIcon;

    public boolean isFirebaseEnabled() {
        return firebaseEnabled;
    }

    public void setFirebaseEnabled(boolean firebaseEnabled) {
        this.firebaseEnabled = firebaseEnabled;
    }

    public String getHighPriorityChannel() {
        return highPriorityChannel;
    }

    public void setHighPriorityChannel(String highPriorityChannel) {
        this.highPriorityChannel = highPriorityChannel;
    }

    public String getLowPriorityChannel() {
        return lowPriorityChannel;
    }

    public void setLowPriorityChannel(String lowPriorityChannel) {
        this.lowPriorityChannel = lowPriorityChannel;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Location has no boolean setter; enableLocation and disableLocation switch the flag instead.
     */
    public void enableLocation() {
        locationEnabled = true;
    }

    public void disableLocation() {
        locationEnabled = false;
    }

    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public void setNotificationSmallIcon(int notificationSmallIcon) {
        this.notificationSmallIcon = notificationSmallIcon;
    }
}
