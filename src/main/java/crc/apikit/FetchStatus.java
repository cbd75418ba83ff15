package crc.apikit;

/**
 * The state of one fetch: not started, running, done or failed.
 */
public enum FetchStatus {
    NEVER_STARTED, IN_PROGRESS, COMPLETED, FAILURE
}
