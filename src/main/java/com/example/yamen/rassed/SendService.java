/*
 * Runs as a foreground service that takes one report per start intent, uploads its media files to
 * the server and then posts the report record carrying the uploaded file names. onStartCommand
 * copies the intent's extras into fields, most of them static, and hands any video to
 * CompressAsyncTask. compressFinished, given the compressed video's URI, continues to uploadVideo,
 * which sends a thumbnail and then the video before uploadImage sends up to four images one after
 * another and finally posts the report. Each step starts the next from its Retrofit callback,
 * network failures retry after a minute and a refusal from the server ends the report. Only one
 * report is in progress at a time: intents arriving meanwhile wait in a queue, and done() starts
 * the next one or stops the service.
 */
package com.example.yamen.rassed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.example.yamen.rassed.Common.Common;
import com.example.yamen.rassed.Common.GlobalVars;
import com.example.yamen.rassed.Model.APIValidation;
import com.example.yamen.rassed.Remote.IMyAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendService extends Service {

    /**
     * Partial wake lock taken in onCreate and released in onDestroy, so the CPU keeps running
     * through the uploads and their one-minute retry delays while the screen is off.
     */
    PowerManager.WakeLock wl;
    PowerManager pm;

    /**
     * Retrofit API from Common.getAPI(), fetched again at the start of each report.
     */
    IMyAPI mServise;

    /**
     * image_uri through image_uri3 hold the img1 to img4 extras; all five are static, so they
     * outlive a single report and must be cleared before the next one is read.
     */
    private static Uri video_uri = null;
    private static Uri image_uri = null;
    private static Uri image_uri1 = null;
    private static Uri image_uri2 = null;
    private static Uri image_uri3 = null;


    /**
     * Report fields overwritten by each onStartCommand and read only when the report record is
     * posted.
     */
    String pseudonyme = " ";
    String msg_p = " ";
    int etab_id = 0;
    String type_p;
    String place_p;
    double lon;
    double lat;

    /**
     * Created only on Android O and later; below O it stays null and the NotificationCompat
     * branches are used instead.
     */
    NotificationUtils channel_O;

    /**
     * Set from the start of a report until done() or onDestroy; while it is set, onStartCommand
     * queues new intents instead of processing them.
     */
    public static boolean isServiceRunning = false;

    /** Reports started while another is being sent; each is sent in turn after it. */
    static ArrayList<Intent> waiting = new ArrayList<>();

    /**
     * Server-side names of the uploaded media, " " meaning none. imageNames holds four entries,
     * one per image slot, filled by uploadImage at index ind - 1.
     */
    static String videoName = " ";
    static ArrayList<String> imageNames=new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        wakeLock();
    }

    public void wakeLock(){
         pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
         wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "partialwl");

        wl.acquire();
    }

    public void stopWakeLock(){
        wl.release();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // One report at a time: the fields below belong to the report being sent.
        if (isServiceRunning) {
            waiting.add(intent);
            return START_NOT_STICKY;
        }
        isServiceRunning = true;

        mServise = Common.getAPI();


        // Without this reset a report lacking a video or an image would reuse the previous
        // report's static URI.
        image_uri = image_uri1 = image_uri2 = image_uri3 = null;
        video_uri = null;
        videoName = " ";

        imageNames.clear();
        // Four " " placeholders: slots without an image stay " " in the posted report, and
        // imageNames.set(ind - 1) in uploadImage needs all four entries to exist.
        imageNames.add(" ");
        imageNames.add(" ");
        imageNames.add(" ");
        imageNames.add(" ");


        // A missing etab_id gives 0 and missing string extras give null, except lon and lat, which
        // must be present because isEmpty is called on them.
        etab_id = intent.getIntExtra("etab_id", 0);
        place_p = intent.getStringExtra("place");
        type_p = intent.getStringExtra("type");
        pseudonyme = intent.getStringExtra("pseudo");
        // lon and lat are empty when no GPS fix came; the report then carries 0 for both.
        lon = intent.getStringExtra("lon").isEmpty() ? 0 : Double.parseDouble(intent.getStringExtra("lon"));
        lat = intent.getStringExtra("lat").isEmpty() ? 0 : Double.parseDouble(intent.getStringExtra("lat"));

        // Without the extra, the report has no message (" ").
        msg_p = " ";
        if (intent.hasExtra("msg")) {
            msg_p = intent.getStringExtra("msg");
        }

        // Media extras are URI strings; uploadVideo and uploadImage use only their path, as a
        // local File.
        if (intent.hasExtra("video")) {
            video_uri =Uri.parse( intent.getStringExtra("video"));

        }

        if (intent.hasExtra("img1")) {
              image_uri = Uri.parse(intent.getStringExtra("img1"));
        }


        if (intent.hasExtra("img2")) {
            image_uri1 = Uri.parse(intent.getStringExtra("img2"));
        }


        if (intent.hasExtra("img3")) {
            image_uri2 = Uri.parse(intent.getStringExtra("img3"));
        }


        if (intent.hasExtra("img4")) {
            image_uri3 = Uri.parse(intent.getStringExtra("img4"));
        }



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel_O = new NotificationUtils(this);
        }

        // Notification shown while sending; it uses id 1, the id addNotification cancels when the
        // report is accepted.
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = channel_O.getChannelNotification("الراصد المدرسي للسلامة المرورية", "إشعارك في طور الإرسال");
            // startForeground keeps the service in the foreground while the uploads run.
            startForeground(1,builder.getNotification());

        } else {
            // Below O the sending notification shows an indeterminate progress bar (setProgress(0,
            // 0, true)) and is not auto-cancelled.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.example.yamen.rassed")
                    .setSmallIcon(R.drawable.smalllogo)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle("الراصد المدرسي للسلامة المرورية")
                    .setContentText("إشعارك في طور الإرسال")
                    .setProgress(0, 0, true)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setNumber(1)
                    .setAutoCancel(false);

            builder.setContentIntent(contentIntent);
            startForeground(1,builder.getNotification());
        }

        // Starts the chain of compression, uploads and report post; onStartCommand returns before
        // any of it completes.
        startServiceWithNotification();
        // START_NOT_STICKY: if the process is killed the system does not restart the service or
        // redeliver this intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared here too, so that a start arriving after the service is destroyed is processed
        // rather than queued.
        isServiceRunning = false;
        stopWakeLock();
    }

    /** The report is done with: the next waiting one is sent, or the service stops. */
    void done() {
        // Cleared before calling onStartCommand so the next intent is processed instead of being
        // queued again. The service keeps running between reports, so the wake lock stays held and
        // startForeground is called again with id 1.
        isServiceRunning = false;
        if (waiting.isEmpty())
            stopSelf();
        else
            onStartCommand(waiting.remove(0), 0, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no binder.
        return null;
    }

    private void startServiceWithNotification()  {
        // video_uri may be null; compress handles both cases.
        compress(video_uri);
    }

    private void addNotification(String msg) {

        // The result notification opens ConfirmeActivity when tapped.
        Intent notificationIntent = new Intent(this, ConfirmeActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Replaces the ongoing sending notification (id 1) with the result as id 0, played
            // with a sound.
            channel_O.getManager().cancel(1);
             Notification.Builder builder = channel_O.getChannelBeepNotification("الراصد المدرسي للسلامة المرورية", msg);
            builder.setContentIntent(contentIntent)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setNumber(1);
            channel_O.getManager().notify(0, builder.build());

        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.example.yamen.rassed")
                    .setSmallIcon(R.drawable.smalllogo)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle("الراصد المدرسي للسلامة المرورية")
                    .setContentText(msg)
                    .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification))
                    .setAutoCancel(true);
            builder.setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
            notificationManager.notify(0, builder.build());
        }

    }


    /**
     * Builds the server name from the current time (pattern yyyyMMdd_HHmmss), "_", the slot index
     * and the extension, so "clip.mp4" with ind 1 gives the timestamp followed by "_1.mp4". The
     * extension is the second dot-separated part of name, so "a.b.jpg" yields "b", and a name
     * without a dot has no separated[1] and throws ArrayIndexOutOfBoundsException.
     */
    public String  RenameFile(String name,int ind) {


        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateandTime = sdf.format(new Date());

            String[] separated = name.split("\\.");
            String newname = currentDateandTime + "_"+ind+"."+separated[1];
            return newname;


    }



    /**
     * Sends the thumbnail, then the video, then starts the image chain at slot 1; without a video
     * it goes straight to the images. A network failure reruns this whole method after 60 seconds,
     * producing a new timestamped name and a new thumbnail.
     */
    void uploadVideo(){




        //call api

        if (video_uri!=null){


            // Only the URI's path is used, so the URI must point to a local file.
            File file = new File(video_uri.getPath());
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("*/*"), file);

            // The video always uses index 1.
            final String newname=RenameFile(file.getName(),1);

            final MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file",newname , requestFile);
            final RequestBody filename =
                    RequestBody.create(MediaType.parse("text/plain"), newname);

            // Recorded before the upload; uploadImage later swaps its extension to ".mp4" for the
            // report.
            videoName=newname;


            // Create a thumbnail bitmap of the video
            Bitmap bMap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

            try {


             // This folder is one of those garbageCollecting empties after a report is accepted.
             File folder = new File(Environment.getExternalStorageDirectory().toString() + "/ONSR/thumbnails");
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                // A video named "X_1.3gp" gives the thumbnail "X_1.mp4.png", the ".mp4" name the
                // report will carry plus ".png".
                final File file2 = new File(folder, newname.replace("3gp", "mp4")  + ".png");
                FileOutputStream out = new FileOutputStream(file2.getAbsolutePath());
                // PNG is lossless, so the quality argument has no effect. A video that cannot be
                // decoded gives no bitmap, and then an empty thumbnail.
                try {
                    if (bMap != null)
                        bMap.compress(Bitmap.CompressFormat.PNG, 100, out);

                    out.flush();
                } finally {
                    out.close();
                }

                RequestBody thumbFile =
                        RequestBody.create(MediaType.parse("*/*"), file2);
                // The thumbnail goes under the same "file" form field as the video and images.
                MultipartBody.Part thumbToUpload = MultipartBody.Part.createFormData("file",file2.getName() , thumbFile);
                RequestBody thumbFilename =
                        RequestBody.create(MediaType.parse("text/plain"), file2.getName());


                // The thumbnail is sent first; the video is sent only after the server accepts it.
                mServise.uploadFile(thumbToUpload,thumbFilename).enqueue(new Callback<APIValidation>() {
                    @Override
                    public void onResponse(Call<APIValidation> call, Response<APIValidation> response) {
                        if (response.body().isResult()) {

                            mServise.uploadFile(fileToUpload,filename).enqueue(new Callback<APIValidation>() {
                                @Override
                                public void onResponse(Call<APIValidation> call, Response<APIValidation> response) {
                                    if (response.body().isResult()) {

                                        // Video accepted: the image chain begins at slot 1 with
                                        // image_uri.
                                        uploadImage(image_uri,1);

                                    }
                                    else {
                                        Toast.makeText(SendService.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                                        done();
                                    }
                                }

                                @Override
                                public void onFailure(Call<APIValidation> call, Throwable t) {

                                    // The retry is posted to a Handler on the callback's thread,
                                    // which Retrofit on Android is the main thread.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            // The retry restarts from the thumbnail, so both files
                                            // are sent again under new names.
                                            uploadVideo();
                                        }
                                    }, 60000);



                                }
                            });



                        }
                        else {
                            Toast.makeText(SendService.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                            done();
                        }
                    }

                    @Override
                    public void onFailure(Call<APIValidation> call, Throwable t) {

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                uploadVideo();
                            }
                        }, 60000);



                    }
                });


            } catch (Exception e) {
                // An exception while writing the thumbnail starts no upload: it is shown and the
                // report is given up.
                e.printStackTrace();
                Toast.makeText(SendService.this, e.getMessage(), Toast.LENGTH_LONG).show();
                done();
            }




        }else{


            // No video: videoName stays " " and the report carries no video name.
            uploadImage(image_uri,1);

        }




    }


    /**
     * Continues once compression is done, replacing video_uri with the compressed file's URI;
     * mFilename is not used.
     */
    public void compressFinished(Uri newVideoUrl,long mFilename){

        video_uri=newVideoUrl;
        uploadVideo();

    }



    /**************************************
     *************** compression  *********************
     *************************************/

    private void compress(Uri _uri) {


        // With a video, uploadVideo is reached through compressFinished; without one it is called
        // directly.
        if (_uri!=null) {
            CompressAsyncTask compressAsyncTask = new CompressAsyncTask(SendService.this);

              compressAsyncTask.execute(_uri);

        }else{

           uploadVideo();

        }

    }

    /*************** compression   ***************/


    void uploadImage(Uri uriImage, final int ind){


        // Uploads image ind (1..4) and on success moves to ind + 1. A null URI at any index ends
        // the chain: the report is then posted with the names set so far, and later images are not
        // sent.
        //call api

        if (uriImage !=null){


            File file = new File(uriImage.getPath());
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("*/*"), file);

            // The slot index goes into the name, so images renamed in the same second still
            // differ.
            String newname=RenameFile(file.getName(),ind);

            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file",newname , requestFile);
            RequestBody filename =
                    RequestBody.create(MediaType.parse("text/plain"), newname);

            // The name is recorded before the upload and is overwritten with a new timestamped
            // name if the chain is retried.
            imageNames.set(ind-1,newname);

            mServise.uploadFile(fileToUpload,filename).enqueue(new Callback<APIValidation>() {
                @Override
                public void onResponse(Call<APIValidation> call, Response<APIValidation> response) {
                    if (response.body().isResult()) {

                        // Each accepted image forwards to the next slot: 1 to image_uri1, 2 to
                        // image_uri2, 3 to image_uri3, and after 4 a null URI posts the report.
                        if (ind==1)
                            uploadImage(image_uri1,2);

                        if (ind==2)
                            uploadImage(image_uri2,3);

                        if (ind==3)
                            uploadImage(image_uri3,4);

                        if (ind==4)
                            uploadImage(null,4);



                    }
                    else {
                        // A refused image ends the report; the images after it are not sent and
                        // the report is not posted.
                        Toast.makeText(SendService.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                        done();
                    }
                }

                @Override
                public void onFailure(Call<APIValidation> call, Throwable t) {

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Any image failure restarts from slot 1, so images already accepted
                            // are sent again under new names.
                            uploadImage(image_uri,1);
                        }
                    }, 60000);

                }
            });



        }else{

            // Only when a video name was set: "X_1.3gp" becomes "X_1.mp4", dropping the last four
            // characters whatever the extension is.
            if (videoName!=" "){

                videoName = videoName.substring(0, videoName.length() - 4) + ".mp4";

            }


            // Posts the report with GlobalVars.id and the five media names, " " for each absent
            // file.
            mServise.addNotification(GlobalVars.id, etab_id, place_p, type_p, videoName, imageNames.get(0), imageNames.get(1), imageNames.get(2), imageNames.get(3),
                    msg_p, pseudonyme, lon, lat).enqueue(new Callback<APIValidation>() {
                @Override
                public void onResponse(Call<APIValidation> call, Response<APIValidation> response) {

                    // A refused report keeps its local media: its message is shown and the
                    // service moves on.
                    if (!response.body().isResult()) {
                        Toast.makeText(SendService.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                        done();
                        return;
                    }
                    // Reset the names, delete local media and stop only after the server accepted.
                    imageNames.clear();
                    imageNames.add(" ");
                    imageNames.add(" ");
                    imageNames.add(" ");
                    imageNames.add(" ");
                    videoName=" ";

                    // A waiting report's files are in these folders too.
                    if (waiting.isEmpty()) {
                        // Each folder is emptied and removed only when no other report is waiting.
                        garbageCollecting(Environment.getExternalStorageDirectory().toString()+"/ONSR/thumbnails");
                        garbageCollecting(Environment.getExternalStorageDirectory().toString()+"/ONSR/photos");
                        garbageCollecting(Environment.getExternalStorageDirectory().toString()+"/ONSR/videos");
                        garbageCollecting(Environment.getExternalStorageDirectory().toString()+"/ONSR/VideoCompression");
                    }


                    // Shows the success message and clears the sending notification.
                    addNotification("تم إرسال إشعارك بنجاح");

                    // Once the service stops, onDestroy releases the wake lock.
                    done();
                }

                @Override
                public void onFailure(Call<APIValidation> call, Throwable t) {

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // A failed post retries the whole image chain from slot 1 and then
                            // posts again.
                            uploadImage(image_uri,1);
                        }
                    }, 60000);



                }
            });

        }


    }







    /**
     * Deletes each entry directly inside path, then path itself; a path that is not a directory is
     * left alone. A non-empty subdirectory is not removed, since File.delete does not remove
     * non-empty directories, and then path itself is not removed either.
     */
    void garbageCollecting(String path)
    {

        File dir = new File(path);
        if(dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }

            dir.delete();
        }

    }




}
