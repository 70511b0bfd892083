/*
 * Downloads an APK from a URL on a background thread with OkHttp and saves it under the Download
 * folder of external storage. On the main thread it then hands the file to the IApkInstaller given
 * at construction, but only when the download succeeded.
 */
package com.rensanix.carpool;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpgradeAppTask extends AsyncTask<Object,Void,File> {

    IApkInstaller apk_installer_m;

    public UpgradeAppTask(IApkInstaller apk_installer) {
        apk_installer_m = apk_installer;
    }

    public interface IApkInstaller {
        void onApkReady(File apkfile);
    }

    @Override
    protected File doInBackground(Object... params) {

        String url = (String)params[0];
        OkHttpClient client = new OkHttpClient.Builder().build();
        // The file name is the text after the last '/', e.g. a/b/app.apk gives app.apk. With no
        // '/', lastIndexOf returns -1 and the whole URL becomes the name. Any existing file of
        // that name is overwritten.
        String apkname = url.substring(url.lastIndexOf('/')+1,url.length());
        File apkfile = new File( Environment.getExternalStorageDirectory() + "/Download/" + apkname);

        try {
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            // The whole body is read into memory before the status check. A failing status
            // discards it and, like any IOException, makes the task return null.
            byte[] apk = response.body().bytes();
            if (!response.isSuccessful()) throw new IOException("download failed: " + response.code());

            try (OutputStream out = new FileOutputStream(apkfile.toString())) {
                out.write(apk, 0, apk.length);
            }

        } catch (IOException e) {
            System.out.println(e);
            return null;
        }

        return apkfile;
    }


    @Override
    protected void onPostExecute(File apkfile) {
        // Null when the download failed: there is no package to install.
        if (apkfile != null) apk_installer_m.onApkReady(apkfile);
    }

}
