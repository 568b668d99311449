package com.dalrania;

/**
 * The push field txnNotificationType, parsed with valueOf.
 */
public enum NotificationType {
    /**
     * The push text must match a name exactly; valueOf throws on anything else.
     */
    CERTAIN, POSSIBLE, NON_DEDUCTION
}
