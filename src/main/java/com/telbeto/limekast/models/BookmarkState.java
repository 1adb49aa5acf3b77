package com.telbeto.limekast.models;

/**
 * The stored state of a survey form kast: whether an update waits to be sent, whether it was
 * submitted, and the server id of the survey.
 */
public class BookmarkState {
    public boolean isUpdatePending;
    public boolean isSubmitted;
    public long surveyId;
}
