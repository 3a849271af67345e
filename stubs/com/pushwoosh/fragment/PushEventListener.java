/*
 * Stand-in for the push service's callbacks (outside code that no registry here serves).
 */
package com.pushwoosh.fragment;

public interface PushEventListener {

    void doOnRegistered(String registrationId);

    void doOnUnregistered(String message);

    void doOnMessageReceive(String message);

    void doOnRegisteredError(String errorId);

    void doOnUnregisteredError(String errorId);
}
