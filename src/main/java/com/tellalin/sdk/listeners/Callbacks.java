package com.tellalin.sdk.listeners;

/**
 * Result callbacks handed to ad networks and network tasks.
 */
public class Callbacks {

    /**
     * For callers that only hear about failures; success has no callback.
     */
    public interface WithOnlyFailure<F> {
        void onFailure(F failure);
    }

    public interface WithSuccessAndFailure<S, F> {
        void onSuccess(S success);

        void onFailure(F failure);
    }
}
