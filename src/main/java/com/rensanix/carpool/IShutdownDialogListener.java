/*
 * Two callbacks: one performs a service shutdown, the other cancels it.
 */
package com.rensanix.carpool;

public interface IShutdownDialogListener {
    void onDoServiceShutdown();
    void onCancelServiceShutdown();
}
