package com.dalrania;

/**
 * READY -> Transaction is ready to be processed
 * USER_ACCEPTED -> User has accepted the transaction deduction
 */
enum TxnState {
    /**
     * Sent as the backend "state" field, so the constant names are part of the API.
     */
    READY, USER_ACCEPTED
}
