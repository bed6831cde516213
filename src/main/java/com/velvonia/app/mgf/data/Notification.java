/*
 * In-app notification with type, title, message, badge, action and file path. Its read and new
 * markers are stored as integers.
 */
package com.velvonia.app.mgf.data;

public class Notification {
    /**
     * Action name prefixed with the app package, keeping it distinct from other action names.
     */
    public static final String ACTION_NOTIFICATION_UPDATED = "com.velvonia.app.mgf.ACTION_NOTIFICATION_UPDATED";

    public String type;
    public Long date;
    public String title;
    public String message;
    public Integer badge;
    public String action;
    public String filePath;
    public Long id;
    public Long userId;
    public Integer notificationId;
    public Integer isRead;
    public Integer isNew;
}
