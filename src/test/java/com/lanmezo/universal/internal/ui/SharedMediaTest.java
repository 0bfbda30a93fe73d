package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lanmezo.universal.GuestCallFixture;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;

import java.io.File;

import javax.imageio.ImageIO;

import net.midanex.sdk.AudioControl;
import net.midanex.sdk.RtccEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * A picture and a video the guest picks from the gallery during an ACTIVE call play in place of
 * the camera, their frames reaching the agent, until the agent stops the share.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedMediaTest {

    private static final String GALLERY = "com.android.providers.media.documents";
    private static final Uri PICTURE = Uri.parse("content://" + GALLERY + "/document/image%3A12");
    private static final Uri VIDEO = Uri.parse("content://" + GALLERY + "/document/video%3A7");

    private GuestCallFixture guest;

    @After
    public void tearDown() {
        guest.stop();
    }

    @Test
    public void pickedPictureAndVideoReachTheAgentUntilTheShareStops() throws Exception {
        guest = GuestCallFixture.start();
        guest.startDirectCall(GuestCallFixture.DIRECT_LINK);
        CallActivity screen = guest.callScreen();
        AudioControl audio = guest.call().getAudioControl();
        // The gallery's documents: a 45x33 picture, and a video whose first frame is 65x49; the
        // agent gets their even-sized parts, which the call's video takes.
        File png = new File(guest.app.getCacheDir(), "gallery.png");
        ImageIO.write(new java.awt.image.BufferedImage(45, 33, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        Gallery.picture = png;
        Robolectric.setupContentProvider(Gallery.class, GALLERY);
        ShadowMediaMetadataRetriever.addFrame(guest.app, VIDEO, 0, Bitmap.createBitmap(65, 49, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(guest.app, VIDEO),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "200");

        for (Object[] pick : new Object[][]{{1, PICTURE, "video 44x32"}, {2, VIDEO, "video 64x48"}}) {
            pick(screen, (Integer) pick[0], (Uri) pick[1]);
            guest.expect("the agent to get " + pick[2], () -> RtccEngine.frames().contains(pick[2]));
            MyVideoProducerPlayerView shared = (MyVideoProducerPlayerView) audio.getVideoProducer();
            assertTrue(shared.isStarted());

            // The agent stops the share: the camera is back and the file no longer plays.
            RtccEngine.sendInBand("STOP_SHARE");
            guest.expect("the camera back", () -> audio.getVideoProducer() instanceof MyVideoProducerCameraView);
            guest.expect("the player stopped", () -> !shared.isStarted());
        }
    }

    /** The guest picks the share dialog's item, and the gallery answers with the document. */
    private void pick(CallActivity screen, int item, Uri document) throws Exception {
        guest.tap(CallButton.SHARE_MEDIA);
        guest.expect("the share dialog", () -> GuestCallFixture.dialog(screen, ShareMediaDialog.class) != null
                && GuestCallFixture.dialog(screen, ShareMediaDialog.class).isShowing());
        ListView list = ((AlertDialog) GuestCallFixture.dialog(screen, ShareMediaDialog.class)).getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        Intent picker = guest.startedForResult(screen, "the picker").intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        guest.host.idle();
    }

    /** The media documents provider, as the gallery's picker hands its documents out. */
    public static class Gallery extends ContentProvider {
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return uri.equals(PICTURE) ? "image/png" : "video/mp4"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
