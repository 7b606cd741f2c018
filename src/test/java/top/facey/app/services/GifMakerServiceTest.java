/*
 * Robolectric tests of the live-GIF path. CameraActivity's live button starts GifMakerService with
 * the video file, the GIF file and a maximum duration. The service turns frames of the video into
 * an animated GIF while posting progress notifications. The Posted shadow records every
 * notification text, because later notifications under the same id replace earlier ones in the
 * manager. frames() splits the written GIF into single-image GIFs so BitmapFactory can decode each
 * one, and the remaining tests drive AnimatedGifEncoder directly to check its header bytes, null
 * frames, palette sampling step and LZW output.
 */
package top.facey.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

import top.facey.app.CameraActivity;
import top.facey.app.R;
import top.facey.app.configurations.Constants;
import top.facey.app.imageeditor.AnimatedGifEncoder;
import top.facey.app.imageviewer.FullScreenPagerActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GifMakerServiceTest.Posted.class)
public class GifMakerServiceTest {
    /** Keeps each posted text, which the next under the same id hides. */
    @Implements(NotificationManager.class)
    public static class Posted extends ShadowNotificationManager {
        /**
         * Static because Robolectric creates the shadow itself. The test clears it before starting
         * the service, so only that run's texts are compared.
         */
        static final List<String> TEXTS = new ArrayList<>();

        @Implementation
        protected void notify(int id, Notification notification) {
            TEXTS.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
            // Passing on to the normal shadow keeps getNotification(0) working for the checks on
            // the final notification.
            super.notify(id, notification);
        }
    }

    /** Each frame of a GIF as a GIF of its own, decoded by BitmapFactory. */
    private static List<Bitmap> frames(byte[] gif) {
        List<Bitmap> frames = new ArrayList<>();
        // Skips the 6-byte signature and the 7-byte screen descriptor. The encoder writes no
        // global colour table (its packed byte is 0, as the header test shows), so blocks start
        // here.
        int p = 13;
        int start = p;
        while (gif[p] != 0x3b) {
            boolean image = gif[p] == 0x2c;
            // image: descriptor, colour table, code size; extension: 0x21, label
            p += image ? 11 + 768 : 2;
            // Data follows as sub-blocks, each led by its length byte and ended by a zero-length
            // block.
            while (gif[p] != 0) {
                p += (gif[p] & 0xff) + 1;
            }
            p++;
            if (image) {
                ByteArrayOutputStream one = new ByteArrayOutputStream();
                one.write(gif, 0, 13);
                // Everything from the previous image's end goes with this image, so the graphic
                // control and the looping extension travel with the frame they precede.
                one.write(gif, start, p - start);
                one.write(0x3b);
                // decodeByteArray decodes only the first image of a GIF, which is why each frame
                // is wrapped on its own.
                frames.add(BitmapFactory.decodeByteArray(one.toByteArray(), 0, one.size()));
                start = p;
            }
        }
        return frames;
    }

    @Test
    public void liveTapsThenServiceWritesGif() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        activity.findViewById(R.id.buttonLive).performClick();
        // The second click, one second later, stops recording and starts the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.buttonLive).performClick();
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(GifMakerService.class.getName(), intent.getComponent().getClassName());
        File video = (File) intent.getSerializableExtra("videoOut");
        File gif = (File) intent.getSerializableExtra("gifOut");
        assertTrue(video.getPath().matches(".*/Pictures/" + Constants.FOLDER_TO_SAVE + "/VID_\\d{8}_\\d{9}\\.mp4"));
        assertEquals(video.getPath().replace(".mp4", ".gif"), gif.getPath());
        assertEquals(1_000_000L, intent.getLongExtra("maxDur", 0));

        // The host's recorder and decoder: the video file, and a 40x30 frame at every 1%.
        Files.write(video.toPath(), new byte[]{0});
        for (int i = 0; i <= 100; i++) {
            Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(i * 2, 0, 200 - i * 2));
            // Frame times are in microseconds, as MediaMetadataRetriever uses. i * 10,000 steps
            // from 0 to 1,000,000, the maxDur, in 1% steps, and red grows by 2 per step.
            ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), i * 10_000L, frame);
        }
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work goes into this list instead of running, so the service can be checked
        // before the GIF is made, and the test then runs the work by hand.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Posted.TEXTS.clear();
        GifMakerService service = Robolectric.buildService(GifMakerService.class, intent).create().startCommand(0, 1).get();
        // The service stays started until the GIF is written.
        assertFalse(shadowOf(service).isStoppedBySelf());
        held.remove(0).run();
        // Idling the main looper delivers the task's result, after which the service stops itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());

        List<Bitmap> frames = frames(Files.readAllBytes(gif.toPath()));
        assertEquals(13, frames.size());
        for (int i = 0; i < 13; i++) {
            assertEquals("40x30", frames.get(i).getWidth() + "x" + frames.get(i).getHeight());
            // Frame i was taken at i * 9 percent, with the last clamped to 100. For example, i =
            // 11 gives 99 and red 198, and i = 12 gives 108, so 100 and red 200. The delta of 4
            // allows for palette quantisation.
            assertEquals(Math.min(i * 9, 100) * 2, Color.red(frames.get(i).getPixel(5, 5)), 4);
        }
        // On success the video is deleted.
        assertFalse(video.exists());

        // startForeground, then the same under id 0
        List<String> expected = new ArrayList<>(Collections.nCopies(2, "Processing GIF. Please, do not close application. Click to dismiss."));
        // Progress texts come at 0, 9, 18 and so on up to 99 percent, the same 9% step as the
        // frames, twelve texts in all.
        for (int i = 0; i < 100; i += 9) {
            expected.add("GIF Processed " + i + "%. Click to dismiss.");
        }
        expected.add("Processing GIF is finished.");
        assertEquals(expected, Posted.TEXTS);
        Notification done = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(FullScreenPagerActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the final notification opens the pager on the saved folder.
        assertEquals(Environment.DIRECTORY_PICTURES, tap.getStringExtra("externalDirectory"));
        assertEquals(Constants.FOLDER_TO_SAVE, tap.getStringExtra("directory"));

        // A GIF that cannot be written keeps the video and says so.
        Files.write(video.toPath(), new byte[]{0});
        // The new target lies under the GIF written above, which is a file and not a folder, so
        // writing it fails.
        intent.putExtra("gifOut", new File(gif, "none.gif"));
        Robolectric.buildService(GifMakerService.class, intent).create().startCommand(0, 2);
        held.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.exists());
        assertEquals("Processing GIF failed.", Posted.TEXTS.get(Posted.TEXTS.size() - 1));
    }

    @Test
    public void encoderHeaderAndNullFrame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        // setDelay takes milliseconds, and the GIF stores hundredths, so 500 becomes the 50
        // checked below.
        encoder.setDelay(500);
        encoder.start(out);
        // start writes only the 6-byte signature. The screen descriptor waits for the first real
        // frame, which sets its size (3x2 below), so a null frame returns false and leaves the
        // stream at 6 bytes.
        assertFalse(encoder.addFrame(null));
        assertEquals(6, out.size());
        assertTrue(encoder.addFrame(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)));
        assertTrue(encoder.finish());
        byte[] gif = out.toByteArray();
        // header, 3x2 logical screen, NETSCAPE2.0 looping for ever, graphic control with 50/100 s
        assertEquals("GIF89a" + "\3\0\2\0\0\0\0" + "!\377\13NETSCAPE2.0\3\1\0\0\0" + "!\371\4\0\62\0",
                new String(gif, 0, 38, StandardCharsets.ISO_8859_1));
        // finish ends the stream with the GIF trailer.
        assertEquals(0x3b, gif[gif.length - 1]);
    }

    private static Bitmap encode(int quality, Bitmap frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setQuality(quality);
        encoder.start(out);
        encoder.addFrame(frame);
        encoder.finish();
        return frames(out.toByteArray()).get(0);
    }

    @Test
    public void paletteStepAndLzwTableResets() {
        Bitmap line = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        line.setPixel(5, 0, Color.RED);
        // Quality 1 samples every pixel, so red gets its own palette entry and comes back as
        // 0xfc0404, close to but not exactly 0xff0000.
        assertEquals(0xfffc0404, encode(1, line).getPixel(5, 0));
        // A step of 10 samples only the first pixel, so red gets no palette entry.
        assertEquals(0xff040404, encode(10, line).getPixel(5, 0));

        // 256 colours at random: over 4096 LZW codes, so 12-bit and clear codes
        Bitmap noise = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int i = 0; i < 120 * 120; i++) {
            // The low 3 bits of c pick red, the next 3 green and the top 2 blue: 8 x 8 x 4 = 256
            // colours on multiples of 32 and 64. The fixed seed makes the picture the same on
            // every run.
            int c = random.nextInt(256);
            noise.setPixel(i % 120, i / 120, Color.rgb((c & 7) * 32, (c >> 3 & 7) * 32, (c >> 6) * 64));
        }
        Bitmap decoded = encode(1, noise);
        for (int i = 0; i < 120 * 120; i++) {
            // Every colour comes back exact apart from bit 0x04 set in each channel, the same
            // offset that turns black into 0x040404 above.
            assertEquals(noise.getPixel(i % 120, i / 120) | 0x040404, decoded.getPixel(i % 120, i / 120));
        }
    }
}
