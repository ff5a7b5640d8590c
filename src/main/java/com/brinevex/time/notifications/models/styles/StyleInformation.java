/*
 * Empty abstract base type: it declares no members and cannot be instantiated directly.
 */
package com.brinevex.time.notifications.models.styles;

public abstract class StyleInformation {
}
