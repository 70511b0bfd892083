/*
 * Holds the tracking service's persistent settings: the tracking flag, a random per-install id and
 * an optional email. They are kept in the private file tracking_service_state using Java
 * serialization. Each setter rewrites the whole file at once. loadServiceState reads the file into
 * a temporary instance, copies its fields into this one, and then rewrites the file whatever
 * happened. After the first load the file therefore exists even when it was missing or unreadable.
 */
package com.rensanix.carpool;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;

public class TrackingServiceSavableState implements Serializable {

    boolean is_tracking_m;
    String app_install_id_m;
    String email_m;

    /**
     * Defaults apply when nothing can be loaded: tracking on, a fresh random UUID and no email. If
     * loading fails, this new UUID is then saved and becomes the install id from then on.
     */
    public TrackingServiceSavableState() {
        is_tracking_m = true;
        app_install_id_m = UUID.randomUUID().toString();
        email_m = null;
    }

    public boolean getIsTracking() {
        return is_tracking_m;
    }

    public void setIsTracking(boolean is_tracking) {
        is_tracking_m = is_tracking;
        saveServiceState();
    }

    public String getAppInstallId() {
        return app_install_id_m;
    }

    public String getEmail() {
        return email_m;
    }

    public void setEmail(String email) {
        email_m = email;
        saveServiceState();
    }

    /**
     * Needed because deserialization yields a new object; copying its fields into this instance
     * keeps existing references to this state object valid.
     */
    private void copyTo(TrackingServiceSavableState ss) {
        ss.is_tracking_m = is_tracking_m;
        ss.app_install_id_m = app_install_id_m;
        ss.email_m = email_m;
    }


    /**
     * Uses the application context rather than a caller's, and replaces the file completely on
     * every call. An IOException is only logged, so the in-memory values stay changed even when
     * the write fails.
     */
    private void saveServiceState() {

        Context context = MyApplication.getAppContext();

        MyLogger.output("TrackingServiceSavableState.saveServiceState() -- ");
        MyLogger.output(String.format("                                               -- [%s]",String.valueOf(is_tracking_m)));
        MyLogger.output(String.format("                                               -- [%s]",String.valueOf(email_m)));
        MyLogger.output(String.format("                                               -- [%s]",String.valueOf(app_install_id_m)));

        File file = new File(context.getFilesDir(),"tracking_service_state");

        try (FileOutputStream fos = new FileOutputStream(file);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {

            oos.writeObject(this);

        } catch (IOException e) {
            MyLogger.exception(e);
        }
    }


    public void loadServiceState(Context context) {

        MyLogger.output("TrackingServiceSavableState.loadServiceState() --");

        File file = new File(context.getFilesDir(),"tracking_service_state");

        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = new ObjectInputStream(fis)) {

            // Any failure here leaves this object's fields untouched, because copyTo runs only
            // after a complete, successful read.
            TrackingServiceSavableState ss = (TrackingServiceSavableState)ois.readObject();
            ss.copyTo(this);

        } catch (FileNotFoundException e) {
            // do nothing if this file does not exist.  just use the
            // initial values from the constructor
        } catch (InvalidClassException e) {
            // An incompatible stored class layout ends up here; it is logged and the current
            // values are kept.
            MyLogger.exception(e);
        } catch (IOException e) {
            MyLogger.exception(e);
        } catch (ClassNotFoundException e) {
            MyLogger.exception(e);
        } finally {
            // always write the current state back out, so a missing or
            // unreadable file is replaced with the current format
            saveServiceState();
        }

        MyLogger.output(String.format("                                               -- [%s]",String.valueOf(is_tracking_m)));
        MyLogger.output(String.format("                                               -- [%s]",String.valueOf(email_m)));
        MyLogger.output(String.format("                                               -- [%s]",String.valueOf(app_install_id_m)));
    }

    /**
     * Fixes the stream layout as a boolean followed by two objects. readObject must read in
     * exactly this order, so changing either method makes older files fail to load and fall back
     * to the current values.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeBoolean(is_tracking_m);
        stream.writeObject(app_install_id_m);
        stream.writeObject(email_m);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        is_tracking_m = stream.readBoolean();
        app_install_id_m = (String)stream.readObject();
        // A null email was written as a null object, so it reads back as null and the cast accepts
        // it.
        email_m = (String)stream.readObject();
    }
}
