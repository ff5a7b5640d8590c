/*
 * Enumerates four kinds of icon source; declaration order fixes each constant's ordinal().
 */
package com.brinevex.time.notifications.models;

public enum IconSource {
    DrawableResource,
    BitmapFilePath,
    ContentUri,
    FlutterBitmapAsset
}
