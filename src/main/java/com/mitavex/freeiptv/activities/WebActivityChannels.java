/*
 * Works as a small in-app browser that opens a fixed start page and loads whatever address the
 * user enters. When a page starts a download, the file name is taken from Content-Disposition and
 * downloadFile fetches the file on an AsyncTask into an iptv folder in the external cache. A file
 * with any other name is handed to ChannelsListActivity as a local path. A .zip name first goes
 * through decompressFile, which tries gzip, then zip, and hands over the unpacked copy. A tip
 * dialog is shown on the first visit only.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkView;

public class WebActivityChannels extends AppCompatActivity {

    EditText urlInput;
    ImageButton sendButton;
    XWalkView webView;
    /**
     * Start page, which is also placed in the address bar with the cursor at its end.
     */
    String homeUrl = "https://iptv4sat.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_channels);

        sendButton = (ImageButton)findViewById(R.id.send_button_web);
        urlInput = (EditText)findViewById(R.id.edit_text_url);
        urlInput.setText(homeUrl);
        urlInput.setSelection(homeUrl.length());

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button loads only addresses longer than five characters; the keyboard Done
                // action below has no such check.
                if(urlInput.getText().toString().trim().length() > 5){
                    webView.loadUrl(urlInput.getText().toString().trim());

                }
            }
        });



        // The listeners above read webView only when they fire, so it is set before any of them
        // can run.
        webView = (XWalkView) findViewById(R.id.webview);


        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the Done action is consumed; returning false for others keeps the default
                // editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    webView.loadUrl(urlInput.getText().toString().trim());
                    handled = true;
                }

                return handled;
            }
        });



        webView.loadUrl(homeUrl);

        webView.setDownloadListener(new XWalkDownloadListener(this) {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {

                try {

                    // Takes the text after the last filename=, trimmed and unquoted, so
                    // attachment; filename="list.m3u" gives list.m3u. With no filename= the whole
                    // header is used, and a null header throws into the catch below.
                    String[] allparts = contentDisposition.split("filename=");
                    String fileName = allparts[allparts.length - 1].trim().replace("\"", "");
                    // Network reads are not allowed on the main thread, so downloadFile runs in
                    // doInBackground. Its boolean result is dropped and the passed array is
                    // unused.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return downloadInBackground((String[]) params);
                        }

                        protected String downloadInBackground(String... sUrl) {

                            try {
                                downloadFile(url, fileName);

                            } catch (IOException e) {
                                // A failed download is only logged; the user gets no message.
                                e.printStackTrace();
                            }


                            return null;
                        }
                    }.execute(new String[0]);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        });


        // The key defaults to true, so the tip appears on the first visit. It is cleared before
        // the delay, so leaving within the 4 seconds still counts as shown.
        if(App.getInstance().prefs.getBoolean("fist_time_web_iptv", true)){

            App.getInstance().prefs.edit().putBoolean("fist_time_web_iptv", false).apply();

            // Shows the tip 4000 ms after onCreate. show() is wrapped, so a failure is only
            // logged.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {

                            AlertDialog alert11 = new AlertDialog.Builder(WebActivityChannels.this).create();
                            alert11.setTitle("Tip");
                            alert11.setCancelable(false);
                            alert11.setIcon(R.drawable.ic_action_live_help);
                            alert11.setMessage(getString(R.string.web_browser_iptv_message));

                            alert11.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.got_it),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            try {
                                alert11.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, 4000);



        }
    }


    /**
     * Returns true after a 200 response is saved and handed on. Returns false when the name
     * resolves outside the target folder or the server answers with another code. I/O errors
     * propagate to the caller.
     */
    public boolean downloadFile(String fileURL, String fileName) throws IOException {

        String destinationPath = getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/iptv/";

        // Keeps only the last path part, so ../x/list.m3u becomes list.m3u.
        fileName = new File(fileName).getName();

        String fullFilePath = destinationPath + fileName;

        File file = new File(fullFilePath);

        // Resolves the full path and refuses any file whose canonical form is not inside the iptv
        // folder.
        if (!file.getCanonicalPath().startsWith(new File(destinationPath).getCanonicalPath() + File.separator)) {
            return false;
        }

        // An older file with the same name is removed first; the output stream below would
        // truncate it in any case.
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception ex) {ex.printStackTrace();}

        }

        try {
            String path = getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/iptv/";
            File cacheDir = new File(path);

            // mkdir creates only the iptv folder itself, which is enough because
            // getExternalCacheDir makes the cache directory above it.
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }

        } catch (Exception ex) {ex.printStackTrace();}


        URL url = new URL(fileURL);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        // getResponseCode sends the request and waits for the status before any body is read.
        int responseCode = httpConn.getResponseCode();




        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {

            String saveFilePath = destinationPath + fileName;

            try {
                // opens input stream from the HTTP connection
                InputStream inputStream = httpConn.getInputStream();
                try {
                    // opens an output stream to save into file
                    FileOutputStream outputStream = new FileOutputStream(saveFilePath);
                    try {
                        int bytesRead = -1;
                        // Copies in 4096-byte chunks until read returns -1 at the end of the
                        // stream.
                        byte[] buffer = new byte[4096];
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        // Each stream is closed in its own finally, innermost first, and the
                        // connection is dropped last, even when copying fails.
                        outputStream.close();
                    }
                } finally {
                    inputStream.close();
                }
            } finally {
                httpConn.disconnect();
            }

            System.out.println("File downloaded");

            // Names ending in .zip are unpacked first. Anything else is opened as saved, with
            // is_file set to true and the saved path as url.
            if(fileName.endsWith(".zip")){
                decompressFile(saveFilePath);
            }else {
                Intent directLink = new Intent(this, ChannelsListActivity.class);
                directLink.putExtra("is_file", true);

                directLink.putExtra("url", saveFilePath);
                startActivity(directLink);
            }

            return true;

        } else {
            System.out.println("No file to download. ServerFFHQ replied HTTP code: " + responseCode);

            httpConn.disconnect();

            return false;
        }



    }


    /**
     * Unpacks a downloaded .zip into a sibling file and opens that file in ChannelsListActivity.
     * It first reads the file as gzip. If that throws, it reopens the original and copies only the
     * first entry of a zip archive.
     */
    public void decompressFile (String filename) {
        String filename_gzip = filename;
        String filename_gzip2 = filename_gzip;
        // filename_gzip3 keeps the original path for reading, and filename_gzip2 becomes the
        // output path.
        String filename_gzip3 = filename_gzip2;

        // The output swaps .zip for .m3u, and the next step swaps spaces for dots, so /c/iptv/my
        // list.zip becomes /c/iptv/my.list.m3u.
        filename_gzip2 = filename.replace(".zip", ".m3u");


        byte[] buffer = new byte[1024];
        GZIPInputStream gzis;
        FileInputStream fis = null;
        try {
            filename_gzip2 = filename_gzip2.replace(" ", ".");

            fis = new FileInputStream(filename_gzip3);
            gzis = new GZIPInputStream(fis);

            FileOutputStream out = new FileOutputStream(filename_gzip2);
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = gzis.read(buffer)) > 0) {

                out.write(buffer, 0, len);
            }
            gzis.close();
            out.close();
            System.out.println("The file was decompressed successfully!");


            // The list opens only after both streams are closed, so the output file is complete.
            Intent directLink = new Intent(this, ChannelsListActivity.class);
            directLink.putExtra("is_file", true);
            directLink.putExtra("url", filename_gzip2);
            startActivity(directLink);

        } catch (IOException ex) {
            ex.printStackTrace();
            // The input from the failed gzip attempt is closed before the file is opened again as
            // a zip.
            if (fis != null) {
                try { fis.close(); } catch (IOException ignored) {}
            }
            // not gzip: fall back to reading it as a zip archive
            try {
                String filename_zip = filename_gzip2.replace(" ", ".");
                // Reads the original download again. getNextEntry moves to the first entry, whose
                // bytes go to the same .m3u path. An archive with no entries leaves an empty
                // output file.
                ZipInputStream gzis2 = new ZipInputStream(new FileInputStream(filename_gzip3));
                try {
                    gzis2.getNextEntry();
                    FileOutputStream out = new FileOutputStream(filename_zip);
                    try {
                        int len;
                        while ((len = gzis2.read(buffer)) > 0) {

                            out.write(buffer, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    gzis2.close();
                }
                System.out.println("The file was decompressed successfully!");

                Intent directLink = new Intent(this, ChannelsListActivity.class);
                directLink.putExtra("is_file", true);
                directLink.putExtra("url", filename_zip);
                startActivity(directLink);

            } catch (IOException ex2) {

                // If both formats fail, the error is only logged and no list opens.
                ex2.printStackTrace();
            }
        }
    }

}
