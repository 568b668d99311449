package com.dalrania;

/**
 * Maintains various classification states for a given transaction
 * DE : Deduction
 * ND : Non Deduction
 * PS : Possible Deduction
 */
enum TxnClassificationStatus {
    /**
     * Sent as-is in the backend classification_status field, so renaming a constant changes the
     * API payload.
     */
    DE, ND, PS
}
