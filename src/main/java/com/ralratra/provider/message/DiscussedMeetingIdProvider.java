/*
 * Holds one meeting id in a process-wide singleton: set stores it and get returns it, which is 0
 * until set is first called. The constructor registers the instance with CloseManager, and close
 * drops it so the next getInstance starts afresh.
 */
package com.ralratra.provider.message;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Closeable;

public class DiscussedMeetingIdProvider implements Closeable {

    private static DiscussedMeetingIdProvider instance;
    private int meetingId;

    public static synchronized DiscussedMeetingIdProvider getInstance() {
        if (instance == null) {
            instance = new DiscussedMeetingIdProvider();
        }
        return instance;
    }

    public void set(int meetingId) {
        this.meetingId = meetingId;
    }

    public int get() {
        return meetingId;
    }

    @Override
    public void close() {
        instance = null;
    }

    private DiscussedMeetingIdProvider() {
        CloseManager.getInstance().add(this);
    }
}
