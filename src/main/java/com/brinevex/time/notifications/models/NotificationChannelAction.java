/*
 * Two constants that select whether a notification channel is created only if it is absent, or
 * updated.
 */
package com.brinevex.time.notifications.models;

public enum NotificationChannelAction {
    CreateIfNotExists,
    Update,
}
