package com.dalrania;

/**
 * NEUTRAL -> Accept and Reject are offered
 * ACCEPTED, REJECTED -> the user has chosen; Close and Undo are offered
 */
public enum NotificationState {
    /**
     * Undo from ACCEPTED returns to NEUTRAL.
     */
    NEUTRAL, ACCEPTED, REJECTED
}
