/*
 * Lists the app's downloads in two sections, in progress first and finished after, with a running
 * total of bytes on disk, and lets the user play, cancel or delete an entry. loadDownloads
 * rebuilds the shared downloads list, the two counters and totalBytes from the download database,
 * asking the system DownloadManager about each entry's state. scanDownloadFolder runs once right
 * after it, appends old .mp4 files found in a fixed folder and records them in the database. Both
 * wrap downloadsAdapter in a fresh SectionedAdapter whose headers come from inProgressCount and
 * downloadedCount. A sticky NEW_DOWNLOAD_STARTED event on the EventBus triggers a reload, and
 * confirmRemoval posts that event after cancelling a running download.
 */
package com.mitavex.freeiptv.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.DownloadsAdapter;
import com.mitavex.freeiptv.adapters.SectionedAdapter;
import com.mitavex.freeiptv.helpers.CastAction;
import com.mitavex.freeiptv.models.Download_;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadsActivity extends AppCompatActivity {
    DownloadsAdapter downloadsAdapter;
    /**
     * Passed to downloadsAdapter at creation; afterwards it is only cleared, added to or removed
     * from, never reassigned.
     */
    ArrayList<Download_> downloads=new ArrayList<Download_>();
    TextView totalSizeText;
    TextView messageText;
    RecyclerView downloadList;
    LinearLayoutManager layoutManager;
    LinearLayout emptyListMessage;

    List<SectionedAdapter.SectionItem> sectionItems;
  ProgressBar loadingIndicator;

    /**
     * Sum of the lengths of entries whose file exists: reset by loadDownloads, raised by
     * scanDownloadFolder, and lowered when a finished file is deleted.
     */
    long totalBytes=0;

    /**
     * Per-section counts from the last loadDownloads plus any scanned files; inProgressCount is
     * also the list position where the downloaded header goes.
     */
    int inProgressCount=0;
    int downloadedCount=0;

    /**
     * Read once in onCreate; it stays null when no cast session was active then or the cast
     * framework failed to load, and playDownload then uses the local player.
     */
    private CastSession castSession;
    private SessionManager sessionManager;


/**
 * Picks the largest unit not above size: exp is the whole part of log base unit of size, and exp-1
 * indexes the prefix letters. For example, 1,500,000 with si=true gives exp 2, prefix M and "1.5
 * MB"; 2048 with si=false gives exp 1 and "2.0 KiB". Sizes below one unit print as plain bytes.
 */
public static String formatSize(long size,boolean si) {//si=true--->1K=1000 else 1K=1024
    int unit = si ? 1000 : 1024;
    if (size < unit) return size + " B";
    int exp = (int) (Math.log(size) / Math.log(unit));
    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
    return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
}


   /**
    * Finds the views, captures any current cast session and sets the layout manager; no adapter is
    * attached until loadDownloads or scanDownloadFolder runs.
    */
   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
     messageText=(TextView)findViewById(R.id.message_text);
loadingIndicator=(ProgressBar)findViewById(R.id.loader);

        // Failures getting the cast context are logged and leave castSession null.
        try {
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            castSession = sessionManager.getCurrentCastSession();
        }catch(Exception e){e.printStackTrace();}

       try {
           totalSizeText = (TextView) findViewById(R.id.total_size);
           emptyListMessage=(LinearLayout)findViewById(R.id.empty_list_message);
       }catch(Exception e){e.printStackTrace();}

        downloadList= (RecyclerView) findViewById(R.id.download_listview);
        // This adapter is never set on downloadList directly; each load wraps it in a new
        // SectionedAdapter.
        downloadsAdapter=new DownloadsAdapter(getBaseContext(),downloads,this,false);
        layoutManager=new LinearLayoutManager(this){
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        downloadList.setLayoutManager(layoutManager);
        downloadList.requestFocus();
        // Registering delivers any sticky NEW_DOWNLOAD_STARTED already posted, which runs
        // loadDownloads at once on the main thread, before the delayed load below.
        EventBus.getDefault().register(DownloadsActivity.this);
// The scan must follow loadDownloads because it appends to the list, counters and total that
// loadDownloads has just reset and refilled.
new Handler().postDelayed(new Runnable() {
    @Override
    public void run() {
        loadDownloads();
        scanDownloadFolder();

    }
},500);
    }

    /**
     * Each stored entry gets a size label if its file exists and a completed flag of "0" or "1";
     * entries are then placed with in-progress ones first so the section headers match list
     * positions.
     */
    void loadDownloads(){
        inProgressCount=0;
        downloadedCount=0;
        ArrayList<Download_>mainDownloads=new ArrayList<Download_>();
       totalBytes=0;
        // Clearing and notifying first makes the visible list match the now-empty data while the
        // rebuild runs.
        downloads.clear();

        try {
            downloadsAdapter.notifyDataSetChanged();
            downloadList.invalidate();
        }catch(Exception e){e.printStackTrace();}

        DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

  ArrayList<Download_> dls = App.getInstance().downloadDb.getDownloads();

try {
    // With no stored downloads, this returns before the headers and the adapter are rebuilt.
    if (dls.size() > 0) {
        emptyListMessage.setVisibility(View.GONE);
        downloadList.setVisibility(View.VISIBLE);
    } else {
        emptyListMessage.setVisibility(View.VISIBLE);
        downloadList.setVisibility(View.GONE);
        messageText.setText(getString(R.string.downloads_label));
        totalSizeText.setText(formatSize(totalBytes, true));
        loadingIndicator.setVisibility(View.GONE);
        return;
    }
}catch(Exception e){e.printStackTrace();}

for(Download_ download:dls){
    // Only files present on disk count toward totalBytes and get a new size label; missing ones
    // keep their stored size text.
    File theFile = new File(download.getPath());
    if(theFile.exists()) {
        long bytes = theFile.length();
        totalBytes += bytes;
        download.setFileSize(getString(R.string.size_label) + formatSize(bytes,true));
    }
    // "-1000" is the reference scanDownloadFolder gives files it found, which have no
    // DownloadManager entry, so they count as finished without a query.
    if(download.getReference().equals("-1000")){
        download.setCompleted("1");
    }else {

        //check if downloading is in progress
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        if (downloadQuery != null) {
            try {
                // A non-numeric reference throws here and keeps the stored completed flag; a query
                // that finds no row also keeps it.
                downloadQuery.setFilterById(Long.parseLong(download.getReference()));
                Cursor cursor = downloadManager.query(downloadQuery);

                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Running, paused and pending count as in progress; every other status, failed
                    // included, is treated as finished.
                    if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING) {
                        download.setCompleted("0");
                    } else {
                        download.setCompleted("1");
                    }
                }
                cursor.close();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    if(download.getCompleted().equals("1")){
        downloadedCount++;
    }else{
        inProgressCount++;
    }


    mainDownloads.add(download);
}

    // Two passes keep database order within each group: entries with flags 1,0,1,0 become the two
    // 0 entries followed by the two 1 entries.
    for(Download_ d:mainDownloads){

        if(d.getCompleted().equals("0")){
            downloads.add(d);
        }
    }

    for(Download_ d:mainDownloads){
        if(d.getCompleted().equals("1")){
            downloads.add(d);
        }
    }

    //set headers
    sectionItems=new ArrayList<SectionedAdapter.SectionItem>();
    // Header positions are list indexes: with 2 in progress and 3 downloaded, headers sit before
    // item 0 and item 2.
    if(inProgressCount>0) {
        sectionItems.add(new SectionedAdapter.SectionItem(0, getString(R.string.in_progress_label)));
    }
    if(downloadedCount>0) {
        sectionItems.add(new SectionedAdapter.SectionItem(inProgressCount, getString(R.string.downloaded_label)));
    }

    SectionedAdapter.SectionItem[] dummy = new SectionedAdapter.SectionItem[sectionItems.size()];


    SectionedAdapter sectionedAdapter = new
            SectionedAdapter(this, R.layout.section, R.id.section_text, downloadsAdapter);
    sectionedAdapter.setSections(sectionItems.toArray(dummy));

    downloadList.setAdapter(sectionedAdapter);
    downloadList.getAdapter().notifyDataSetChanged();
    downloadList.invalidate();

    String dlbytes=formatSize(totalBytes,true);
    totalSizeText.setText(dlbytes);
loadingIndicator.setVisibility(View.GONE);
messageText.setText(getString(R.string.downloads_label));
    }


    /**
     * Picks the dialog by asking DownloadManager for the entry's status: a running, pending or
     * paused download gets a cancel dialog showing progress, and anything else, including no
     * matching row, gets the delete-file dialog.
     */
    public void confirmRemoval(final Download_ download){
        final DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        if (downloadQuery != null) {
            downloadQuery.setFilterById(Long.parseLong(download.getReference()));
            Cursor cursor = downloadManager.query(downloadQuery);

            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED) {
                    long bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    long bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    // Closed here because this branch returns before the close further down.
                    cursor.close();


                    AlertDialog dialog = new AlertDialog.Builder(DownloadsActivity.this).create();

                    // Rounded to two decimals: 1 of 3 bytes gives 33.333..., times 100 is 3333.33,
                    // rounded to 3333, divided back to 33.33. When bytesTotal is not positive the
                    // title leaves the figure out.
                    double percent=(double) bytesDownloaded/bytesTotal*100;
                    try {
                        long value = (long) Math.pow(10, 2);
                        percent = (double) Math.round(percent * value) / value;

                        dialog.setTitle(bytesTotal > 0 ? getString(R.string.download_in_progress_more)+percent+"%" : getString(R.string.download_in_progress_more));
                    }catch(Exception e){e.printStackTrace();dialog.setTitle(getString(R.string.download_in_progress_more));}
                    dialog.setMessage(getString(R.string.file_dl_still_in_prog_mess));

                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_cancel_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    download.getPath();

                                    dialog.dismiss();
                                    // The database record goes first; DownloadManager.remove then
                                    // cancels the download and deletes any partial file.
                                    App.getInstance().downloadDb.removeDownload(download);
                                    downloadManager.remove(Long.parseLong(download.getReference()));

                                    // The sticky event also reaches this activity's own
                                    // subscriber, so the list reloads at once, and recreate
                                    // rebuilds the whole screen half a second later.
                                    EventBus.getDefault().postSticky(App.APP_EVENT_DOWNLOAD.NEW_DOWNLOAD_STARTED);

new Handler().postDelayed(new Runnable() {
    @Override
    public void run() {
        recreate();
    }
},500);
                                }
                            }
                    );
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );

                    try{dialog.show();}catch(Exception e){e.printStackTrace();}

                    return;

                }

            }
            cursor.close();

        }

        AlertDialog dialog = new AlertDialog.Builder(DownloadsActivity.this).create();
        dialog.setTitle(getString(R.string.delete_downloaded_file_label));
        dialog.setMessage(getString(R.string.delete_movie_from_device_mess));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_delete_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                messageText.setText(R.string.please_wait_label);

try {
    App.getInstance().downloadDb.removeDownload(download);

    try {
        File file = new File(download.getPath());
        // The length is read before the file is deleted below, because a deleted file reports
        // length 0.
        totalBytes = totalBytes - file.length();
        String dlbytes = formatSize(totalBytes, true);
        totalSizeText.setText(dlbytes);
    } catch (NumberFormatException e) {
        e.printStackTrace();
    }

    File file = new File(download.getPath());
    if (file.exists()) {
        file.delete();
    }

}catch(Exception e){e.printStackTrace();}
                //remove from array and update ui
                downloads.remove(download);
                // loadDownloads re-reads the database, so the removed record drops out and
                // totalBytes is recomputed from the files on disk.
                loadDownloads();
                downloadList.getAdapter().notifyDataSetChanged();
                downloadList.invalidate();


                if(downloads.size()>0){
                    emptyListMessage.setVisibility(View.GONE);
                    downloadList.setVisibility(View.VISIBLE);
                }else{
                    emptyListMessage.setVisibility(View.VISIBLE);
                    downloadList.setVisibility(View.GONE);
                }

                messageText.setText(getString(R.string.downloads_label));

            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

        try{dialog.show();}catch(Exception e){e.printStackTrace();}
    }


    /**
     * Plays only while the file still exists; otherwise it offers to drop the entry from the list
     * and the database.
     */
    public void playDownload(final Download_ dl){

        File downloadedFile=new File(dl.getPath());
        if(downloadedFile.exists()) {

            if(castSession==null) {
                Intent in = new Intent(DownloadsActivity.this, VideoPlayerActivity.class);
                // The whole Download_ goes as the "dl" extra for VideoPlayerActivity.
                in.putExtra("dl", dl);
                startActivity(in);
            }else{
                // the local server (SubWebServerService) serves the file; the cast device plays it from there
                CastAction play = new CastAction();
                play.action = CastAction.Action.PLAY_MOVIE;
                play.url = dl.getPath();
                // The posted PLAY_MOVIE action carries the file path; the cast URL below carries
                // no path, only the device's Wi-Fi IPv4 address, App.proxyPort and /movie.
                EventBus.getDefault().post(play);
                WifiManager wim = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                String movieUrl = "http://" + Formatter.formatIpAddress(wim.getConnectionInfo().getIpAddress()) + ":" + App.proxyPort + "/movie";
                App.getInstance().castVideo(DownloadsActivity.this, movieUrl, 0);
            }
        }else{
            AlertDialog dialog = new AlertDialog.Builder(DownloadsActivity.this).create();

            dialog.setTitle(getString(R.string.file_not_found_label));
            dialog.setIcon(R.drawable.ic_action_error_outline);
            dialog.setMessage(getString(R.string.movie_has_been_deleted_mess));

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_remove_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    // Only the list row and the database record are removed here, since the file
                    // is already gone.
                    downloads.remove(dl);
                    downloadList.getAdapter().notifyDataSetChanged();
                    downloadList.invalidate();

                    App.getInstance().downloadDb.removeDownload(dl);


                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            try{dialog.show();}catch(Exception e){e.printStackTrace();}
        }
    }


   /**
    * The import runs only while the first_time_downloads preference is true, and that flag is
    * cleared only once write permission is granted, so a denied request leaves the import to be
    * tried on a later visit.
    */
   void  scanDownloadFolder(){

        //get .mp4 files from the downloads folder and show on list

       if(App.getInstance().prefs.getBoolean("first_time_downloads", true)) {

           if(ContextCompat.checkSelfPermission(this,
                   Manifest.permission.WRITE_EXTERNAL_STORAGE)==-1){

               // Request code 1000; returning here skips the flag update below.
               ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},1000);
               return;
           }

           App.getInstance().prefs.edit().putBoolean("first_time_downloads", false).apply();

           // Only the top level of the folder is read; subfolders are skipped by the isDirectory
           // check.
           File downloadFolder = new File(Environment.getExternalStorageDirectory() + "/DELUXEIPTV_Downloads/");
           if (downloadFolder.exists()) {
               File[] files = downloadFolder.listFiles();
               for (final File l : files) {

                   if (!l.isDirectory() && l.getName().endsWith(".mp4"))
                   {
                       //only files not modified for at least 8,000,000 ms
                       long diff = System.currentTimeMillis() - l.lastModified();

                       // 8,000,000 ms is about 2 hours 13 minutes.
                       int minAgeMillis = 8000000;

                       if (diff >= minAgeMillis) {
                           try {

                               Download_ d = new Download_();
                               // This raw byte count is replaced a few lines down by the formatted
                               // size.
                               d.setFileSize(l.length() + "");
                               String sz = formatSize(l.length(), true);
                               String name = l.getName();

                               d.setThumbImage("-1");
                               // The -1000 reference lets loadDownloads count this record as
                               // finished without a DownloadManager query.
                               d.setReference("-1000");
                               d.setFileSize(sz.toString());
                               d.setFileName(name.toString());
                               d.setCompleted("1");
                               d.setDate(l.lastModified() + "");
                               d.setPath(l.toString());
                               downloads.add(d);
                               downloadedCount++;
                               totalBytes += l.length();

                               // Stored so that later loadDownloads calls list the file even
                               // though this scan does not run again.
                               App.getInstance().downloadDb.addDownload(d);
                           } catch (Exception e) {
                               e.printStackTrace();
                           }

                       }
                   }
               }
    //set headers
    List<SectionedAdapter.SectionItem> ss=new ArrayList<SectionedAdapter.SectionItem>();
    // The headers use the counts from the last loadDownloads plus the scanned files.
    if(inProgressCount>0) {
        ss.add(new SectionedAdapter.SectionItem(0, getString(R.string.in_progress_label)));
    }
    if(downloadedCount>0) {
        ss.add(new SectionedAdapter.SectionItem(inProgressCount, getString(R.string.downloaded_label)));
    }

    SectionedAdapter.SectionItem[] dummy = new SectionedAdapter.SectionItem[ss.size()];


    SectionedAdapter sectionedAdapter = new
            SectionedAdapter(this, R.layout.section, R.id.section_text, downloadsAdapter);
    sectionedAdapter.setSections(ss.toArray(dummy));

    downloadList.setAdapter(sectionedAdapter);
    downloadList.getAdapter().notifyDataSetChanged();
    downloadList.invalidate();
messageText.setText(getString(R.string.downloads_label));
loadingIndicator.setVisibility(View.GONE);
totalSizeText.setText(formatSize(totalBytes,true));
// Only ever shows the list; an empty result keeps the visibility loadDownloads set.
if(downloads.size()>0){
    emptyListMessage.setVisibility(View.GONE);
    downloadList.setVisibility(View.VISIBLE);
}

           }
       }
   }



    /**
     * Sticky and on the main thread, so a NEW_DOWNLOAD_STARTED posted before this screen opened
     * still triggers a reload on registration; other event values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(App.APP_EVENT_DOWNLOAD event) {
        if(event== App.APP_EVENT_DOWNLOAD.NEW_DOWNLOAD_STARTED){
            loadDownloads();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the bus from keeping and calling a destroyed activity.
        EventBus.getDefault().unregister(DownloadsActivity.this);
        super.onDestroy();
    }

}
