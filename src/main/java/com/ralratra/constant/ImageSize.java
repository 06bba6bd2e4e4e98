package com.ralratra.constant;

/**
 * The sizes a user image is scaled to. Their pixel sizes are dimension resources resolved by
 * UsersImagesProvider.
 */
public enum ImageSize {
    AVATAR,
    PREVIEW,
    NOTIFICATION_ICON
}
