/*
 * Downloads one image into memory on a background thread. Only the first URL passed to execute is
 * read. On success Result.data holds the bytes. On any exception the error goes to App.handle, its
 * localized message goes to Result.error, and data stays null.
 */
package ru.evtevo.social;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.utils.Utils;

public class DownloadImageTask extends AsyncTask<String, Void, DownloadImageTask.Result> {

    public static class Result {
        public byte[] data;
        public String error;
    }

    @Override
    protected Result doInBackground(String... urls) {
        Result result = new Result();

        try {
            URL imageUrl = new URL(urls[0]);
            HttpURLConnection con = (HttpURLConnection) imageUrl.openConnection();
            InputStream is = con.getInputStream();
            result.data = Utils.toByteArray(is);
        } catch (Exception e) {
            App.handle(e);
            result.error = e.getLocalizedMessage();
        }

        return result;
    }
}
