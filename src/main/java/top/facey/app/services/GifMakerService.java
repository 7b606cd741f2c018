/*
 * Turns a recorded video into an animated GIF in a background service. onStartCommand reads the
 * video file, output file and duration from the intent, opens a MediaMetadataRetriever on the
 * video and starts TaskSaveGIF. The task posts a foreground notification and samples frames
 * through that shared retriever. It encodes the frames in memory and writes the bytes to the GIF
 * file. It then releases the retriever, deletes the video only when the write succeeded, posts a
 * final notification that opens the picture pager, and stops the service.
 */
package top.facey.app.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import top.facey.app.R;
import top.facey.app.configurations.Constants;
import top.facey.app.imageeditor.AnimatedGifEncoder;
import top.facey.app.imageviewer.FullScreenPagerActivity;

public class GifMakerService extends Service {

    private File videoOut;

    private File gifOut;

    /**
     * Duration from the maxDur extra, used as frame times for getFrameAtTime, which takes
     * microseconds; 0 when the extra is absent, in which case every sample is taken at the very
     * start.
     */
    private long maxDur;

    /**
     * Opened in onStartCommand and released in onPostExecute; the task reads it on its background
     * thread between those two points.
     */
    private MediaMetadataRetriever mmRetriever;

    public static final int SERVICE_ID = 129;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound: returning null refuses any bind request.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        maxDur = intent.getLongExtra("maxDur", 0);
        videoOut = (File) intent.getSerializableExtra("videoOut");
        gifOut = (File) intent.getSerializableExtra("gifOut");

        mmRetriever = new MediaMetadataRetriever();
        // Throws if the video path cannot be opened, before any task or notification is started.
        mmRetriever.setDataSource(videoOut.getAbsolutePath());

        // The task stops the service once the GIF is written. Should the process die before,
        // the same intent is delivered again, as a sticky restart would bring none.
        new TaskSaveGIF().execute();
        return Service.START_REDELIVER_INTENT;
    }

    public class TaskSaveGIF extends AsyncTask<File, Integer, File> {

        public TaskSaveGIF() {

            // Shown from the constructor, so it runs on the thread that creates the task, here the
            // main thread inside onStartCommand.
            Toast.makeText(GifMakerService.this, "Generate GIF animation. Do not close application.", Toast.LENGTH_LONG).show();
        }

        protected void onPreExecute() {

            NotificationCompat.Builder notification =
                    new NotificationCompat.Builder(GifMakerService.this)
                            .setContentTitle("Facey Camera")
                            .setContentText("Processing GIF. Please, do not close application. Click to dismiss.")
                            .setAutoCancel(true)
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_launcher_1), 128, 128, false));

            // Foreground state keeps the service from being stopped for memory while frames are
            // encoded. The same content is also posted under id 0, which the progress and final
            // notifications then replace.
            startForeground(SERVICE_ID, notification.getNotification());
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, notification.build());
        }

        protected File doInBackground(File... params) {

            File out = gifOut;
            // The FileOutputStream is opened before genGIF runs, so the output file is created or
            // truncated first and stays empty while frames are encoded; try-with-resources closes
            // it on both the success and the failure path.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out))) {
                bos.write(genGIF());
                bos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A null result tells onPostExecute that the write failed.
                out = null;
            } catch (IOException e) {
                e.printStackTrace();
                out = null;
            }
            return out;

        }

        protected void onPostExecute(File param) {
            try {
                mmRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // param is null after a write failure: the video is kept and the failure is told.
            Toast.makeText(GifMakerService.this, param == null ? "GIF is not saved" : "GIF is saved as: " +
                    param.getAbsolutePath(), Toast.LENGTH_LONG).show();
            if (param != null) {
                videoOut.delete();
            }
            Intent notificationIntent = new Intent(GifMakerService.this, FullScreenPagerActivity.class);
            notificationIntent.putExtra("externalDirectory", Environment.DIRECTORY_PICTURES);
            notificationIntent.putExtra("directory", Constants.FOLDER_TO_SAVE);
            notificationIntent.setAction("foreground");
            // NEW_TASK together with CLEAR_TASK starts the pager in a fresh task, clearing any
            // task already holding it.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // With request code 0 and flags 0, an existing PendingIntent that matches this intent
            // is returned as it is, extras included.
            PendingIntent pendingIntent = PendingIntent.getActivity(GifMakerService.this, 0,
                    notificationIntent, 0);
            NotificationCompat.Builder notification =
                    new NotificationCompat.Builder(GifMakerService.this)
                            .setContentTitle("Facey Camera")
                            .setContentText(param == null ? "Processing GIF failed." : "Processing GIF is finished.")
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_launcher_1), 128, 128, false));
            NotificationManager notificationManager = (NotificationManager)

                    getSystemService(Context.NOTIFICATION_SERVICE);
            // The same id 0 replaces the progress notification; this one is not ongoing, so the
            // user can swipe it away.
            notificationManager.notify(0, notification.build());
            // The service ends here, after the result is shown; redelivery of the start intent
            // only matters if the process dies before this point.
            stopSelf();
        }

        /**
         * Builds the whole GIF in memory and returns its bytes for the caller to write. Frames are
         * taken at i = 0, 9, ..., 99 percent, 12 samples, plus one last frame at maxDur, 13 in
         * all. For maxDur 5,000,000 and i = 9, t = 5,000,000 * 9 / 100 = 450,000.
         */
        private byte[] genGIF() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            AnimatedGifEncoder animatedGifEncoder = new AnimatedGifEncoder();
            animatedGifEncoder.setDelay(0);

            animatedGifEncoder.setQuality(20);

            // start must come before the first addFrame, and finish below writes the end of the
            // GIF stream into bos.
            animatedGifEncoder.start(bos);

            // sample a frame at every 9% of the video duration
            for (int i = 0; i < 100; i+=9) {

                long t = (maxDur * i)/100;
                // OPTION_CLOSEST_SYNC returns the nearest key frame, which can lie some distance
                // from t.
                Bitmap bmFrame = mmRetriever.getFrameAtTime(t, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                animatedGifEncoder.addFrame(bmFrame);
                publishProgress(i);

                NotificationCompat.Builder notification =
                        new NotificationCompat.Builder(GifMakerService.this)
                                .setContentTitle("Facey Camera")
                                .setContentText("GIF Processed " + i +
                                        "%. Click to dismiss.")
                                .setAutoCancel(true)
                                .setOngoing(true)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_launcher_1), 128, 128, false));

                NotificationManager notificationManager = (NotificationManager)

                        getSystemService(Context.NOTIFICATION_SERVICE);
                // Each pass replaces notification 0 with the current percentage.
                notificationManager.notify(0, notification.build());
            }
            // The loop stops at 99 percent, so this adds the frame at the full duration.
            Bitmap bmFrame = mmRetriever.getFrameAtTime(maxDur);

            animatedGifEncoder.addFrame(bmFrame);
            publishProgress(100);
            animatedGifEncoder.finish();
            return bos.toByteArray();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d("INFO", "GifMakerService destroyed");
    }
}
