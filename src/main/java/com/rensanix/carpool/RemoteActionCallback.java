package com.rensanix.carpool;

/**
 * Default does nothing; override onComplete to run after the action's handlers and onFinally.
 */
public class RemoteActionCallback {

    public void onComplete() {
        // do nothing by default
    }
}
