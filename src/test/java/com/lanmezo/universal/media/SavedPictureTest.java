/*
 * Runs a guest's direct call in Robolectric against a seeded RestBackend, taps the save button and
 * follows the saved picture through bus events, notifications and folders. Each test first builds
 * a seed whose use case sets the save-picture storage to cloud or local. start() then creates the
 * fixture, registers the Events listener on the Rtcc bus and registers an agent if asked. Cloud
 * tests hang up to trigger the upload and check where the image and its .meta file end up. Local
 * tests check the export to public Pictures and the storage-permission path.
 */
package com.lanmezo.universal.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.lanmezo.universal.GuestCallFixture;
import com.lanmezo.universal.R;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import host.RestBackend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine;
import net.midanex.sdk.eventbus.Subscribe;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * Pictures saved with the call screen's save button during a guest's direct call: cloud pictures
 * are uploaded once the call has ended, local ones exported to the public Pictures folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPictureTest {

    /**
     * Both storage permissions, in the order the refusal test expects the permission request to
     * list them. The export tests grant both before saving.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Holds the seed.json that seed() writes. newFile throws if the name already exists, so each
     * test builds one seed.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * This stays null if a test fails before start() assigns it, which is why tearDown checks it.
     */
    private GuestCallFixture fixture;
    /**
     * Backends a test starts besides the fixture's own. tearDown stops them.
     */
    private final List<RestBackend> otherBackends = new ArrayList<>();
    /**
     * Registered on the bus in start(). It records every event of this test's call.
     */
    private final Events events = new Events();

    /** What the app posts on its bus about media, and the notifications shown while uploading. */
    public static class Events {
        /**
         * These lists fill in the order the bus delivers events.
         */
        final List<MediaSavedEvent> saved = new ArrayList<>();
        final List<MediaExportedEvent> exported = new ArrayList<>();
        final List<UploadEvent> uploads = new ArrayList<>();
        final List<String> shownWhileUploading = new ArrayList<>();
        /**
         * Assigned in start() before any picture is saved, because onUpload reads it on every
         * UPLOADING event.
         */
        NotificationManager notifications;

        @Subscribe
        public void onSaved(MediaSavedEvent event) {
            saved.add(event);
        }

        @Subscribe
        public void onExported(MediaExportedEvent event) {
            exported.add(event);
        }

        @Subscribe
        public void onUpload(UploadEvent event) {
            uploads.add(event);
            // A snapshot is taken at UPLOADING because, once the upload succeeds, the uploading
            // notification gives way to the summary. Only this snapshot can show the progress
            // notification.
            if (event.getStatus() == UploadEvent.UploadStatus.UPLOADING) {
                shownWhileUploading.addAll(texts(notifications));
            }
        }

        /**
         * Statuses in arrival order. A test compares the exact sequence, for example UPLOADING
         * then RESCHEDULED.
         */
        List<UploadEvent.UploadStatus> statuses() {
            List<UploadEvent.UploadStatus> statuses = new ArrayList<>();
            for (UploadEvent event : uploads) {
                statuses.add(event.getStatus());
            }
            return statuses;
        }
    }

    @After
    public void tearDown() {
        // null when the test failed before start() ran.
        if (fixture != null) {
            fixture.stop();
        }
        for (RestBackend backend : otherBackends) {
            backend.stop();
        }
    }

    // ------------------------------------------------------------------ upload

    @Test
    public void cloudPictureIsUploadedOnceTheCallHasEnded() throws Exception {
        // A cloud use case with a signed-in agent: the only setup in which the upload reaches the
        // backend.
        start(seed("41", "cloud", null), true);
        MediaSavedEvent saved = saveDuringCall();
        assertEquals(Metadata.Storage.CLOUD, saved.getMetadata().getStorage());
        File image = saved.getMedia().getImage();
        // A cloud picture waits in the uploads folder, next to its .meta file, until it is sent.
        assertEquals(uploads(), image.getParentFile());
        assertTrue(saved.getMedia().getMetadata().exists());
        byte[] bytes = Files.readAllBytes(image.toPath());
        // Nothing is sent while the call goes on.
        fixture.host.idle();
        // Even after the host goes idle, no POST has been made, so the upload waits for the call
        // to end.
        assertTrue(fixture.backend.calls("POST", "v1.7/user/uploadPictures").isEmpty());

        // Ending the call is what sets off the upload.
        RtccEngine.hangUp();
        fixture.expect("the upload", () -> events.statuses().contains(UploadEvent.UploadStatus.SUCCESS));

        RestBackend.Picture picture = fixture.backend.pictures().get(0);
        assertEquals("agent1", picture.agent);
        assertTrue(Arrays.equals(bytes, picture.content));
        assertEquals("ref-direct", picture.metadata.get("reference"));
        // Compared through Number, so any numeric type the JSON parsing produces passes.
        assertEquals(41, ((Number) picture.metadata.get("usecase")).intValue());
        assertEquals("video", picture.metadata.get("origin"));
        // After a success, both the image and its .meta file are deleted.
        assertFalse(image.exists());
        assertFalse(saved.getMedia().getMetadata().exists());
        assertTrue(events.shownWhileUploading.contains(fixture.app.getString(R.string.universal_media_uploader_notification_uploading_title)));
        // The progress text starts with the image file name followed by a bullet separator.
        assertTrue(events.shownWhileUploading.stream().anyMatch(text -> text.startsWith(image.getName() + " \u2022 ")));
        fixture.expect("the summary", () -> texts(notifications()).contains(fixture.app.getString(R.string.universal_media_uploader_notification_succeeded_title)));
        // Once the summary is shown, the uploading notification is gone.
        assertFalse(texts(notifications()).contains(fixture.app.getString(R.string.universal_media_uploader_notification_uploading_title)));
    }

    @Test
    public void withoutNetworkThePictureWaitsForTheNotificationTap() throws Exception {
        start(seed("41", "cloud", null), true);
        MediaSavedEvent saved = saveDuringCall();
        ConnectivityManager connectivity = (ConnectivityManager) fixture.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored before the retry.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is what the uploader sees as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        RtccEngine.hangUp();
        String offline = fixture.app.getString(R.string.universal_media_uploader_notification_network_title);
        fixture.expect("the no-connectivity notification", () -> texts(notifications()).contains(offline));
        assertTrue(saved.getMedia().getImage().exists());
        // No upload event at all while offline: the upload is not even attempted, and the image
        // stays in place.
        assertTrue(events.uploads.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Tapping the offline notification retries the upload now that the network is back.
        notification(offline).contentIntent.send();
        fixture.expect("the upload", () -> events.statuses().contains(UploadEvent.UploadStatus.SUCCESS));
        assertEquals(1, fixture.backend.pictures().size());
        assertFalse(saved.getMedia().getImage().exists());
    }

    @Test
    public void refusedUploadMovesThePairToFailures() throws Exception {
        start(seed("41", "cloud", null), true);
        MediaSavedEvent saved = saveDuringCall();
        // A server that did not issue the agent's token refuses it.
        RestBackend other = RestBackend.start();
        otherBackends.add(other);
        UniversalSdk.getSettings().apiBaseUrl().set(other.baseUrl());

        RtccEngine.hangUp();
        fixture.expect("the failure", () -> events.statuses().contains(UploadEvent.UploadStatus.FAILURE));
        assertEquals(401, other.calls("POST", "v1.7/user/uploadPictures").get(0).status);
        File image = saved.getMedia().getImage();
        assertFalse(image.exists());
        assertTrue(new File(failures(), image.getName()).exists());
        assertTrue(new File(failures(), saved.getMedia().getMetadata().getName()).exists());
        // A refused pair goes to the failures folder and no longer appears in the media queue.
        assertTrue(UniversalSdk.getMediaQueue().listItems().isEmpty());
    }

    @Test
    public void unreachableServerKeepsThePairAndTheFailedNotificationRetries() throws Exception {
        start(seed("41", "cloud", null), true);
        MediaSavedEvent saved = saveDuringCall();
        RestBackend gone = RestBackend.start();
        // Starting and then stopping a backend leaves a base URL with nothing listening behind it.
        gone.stop();
        UniversalSdk.getSettings().apiBaseUrl().set(gone.baseUrl());

        RtccEngine.hangUp();
        String failed = fixture.app.getString(R.string.universal_media_uploader_notification_failed_title);
        fixture.expect("the failed notification", () -> texts(notifications()).contains(failed));
        // The unreachable server reschedules without a FAILURE, so the image is kept for a retry.
        assertEquals(Arrays.asList(UploadEvent.UploadStatus.UPLOADING, UploadEvent.UploadStatus.RESCHEDULED), events.statuses());
        assertTrue(saved.getMedia().getImage().exists());

        UniversalSdk.getSettings().apiBaseUrl().set(fixture.backend.baseUrl());
        notification(failed).contentIntent.send();
        fixture.expect("the upload", () -> events.statuses().contains(UploadEvent.UploadStatus.SUCCESS));
        assertEquals(1, fixture.backend.pictures().size());
    }

    @Test
    public void unreadableMetadataDropsThePairWithItsNotification() throws Exception {
        start(seed("41", "cloud", null), true);
        MediaSavedEvent saved = saveDuringCall();
        // The .meta file is cut down to invalid JSON before the upload reads it.
        Files.write(saved.getMedia().getMetadata().toPath(), "{\"usecaseId\":".getBytes(StandardCharsets.UTF_8));

        RtccEngine.hangUp();
        String corrupted = fixture.app.getString(R.string.universal_media_uploader_notification_corrupted_title);
        fixture.expect("the corrupted notification", () -> texts(notifications()).contains(corrupted));
        // The corrupted notification names the dropped image file in its text.
        assertEquals(saved.getMedia().getImage().getName(),
                String.valueOf(notification(corrupted).extras.getCharSequence(Notification.EXTRA_TEXT)));
        fixture.expect("the failure", () -> events.statuses().contains(UploadEvent.UploadStatus.FAILURE));
        assertFalse(saved.getMedia().getImage().exists());
        assertFalse(saved.getMedia().getMetadata().exists());
        assertTrue(fixture.backend.calls("POST", "v1.7/user/uploadPictures").isEmpty());
    }

    @Test
    public void withoutSignedInAgentThePairGoesToFailures() throws Exception {
        // No agent is registered, so the pair fails without any POST being sent.
        start(seed("41", "cloud", null), false);
        MediaSavedEvent saved = saveDuringCall();

        RtccEngine.hangUp();
        fixture.expect("the failure", () -> events.statuses().contains(UploadEvent.UploadStatus.FAILURE));
        assertTrue(new File(failures(), saved.getMedia().getImage().getName()).exists());
        assertTrue(fixture.backend.calls("POST", "v1.7/user/uploadPictures").isEmpty());
    }

    // ------------------------------------------------------------------ export

    @Test
    public void localPictureIsExportedToPublicPictures() throws Exception {
        // Local storage needs no agent. The permissions are granted first, so no permission screen
        // appears.
        start(seed("41", "local", null), false);
        shadowOf(fixture.app).grantPermissions(STORAGE);
        MediaSavedEvent saved = saveDuringCall();
        // A local picture is saved to the exports folder before it is moved out.
        assertEquals(new File(fixture.app.getFilesDir(), "universal/pictures/exports"), saved.getMedia().getImage().getParentFile());

        fixture.expect("the export", () -> !events.exported.isEmpty());
        // With no name in the use case, the export goes to this default subfolder of public
        // Pictures.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Lanmezo");
        File exported = new File(folder, saved.getMedia().getImage().getName());
        assertEquals(exported, events.exported.get(0).getMedia().getImage());
        assertTrue(exported.exists());
        assertFalse(saved.getMedia().getImage().exists());
        // The metadata bool is off: the .meta is not exported but deleted.
        assertFalse(new File(folder, saved.getMedia().getMetadata().getName()).exists());
        assertFalse(saved.getMedia().getMetadata().exists());
        fixture.expect("the media scan", () -> ShadowMediaScannerConnection.getSavedPaths().contains(exported.getAbsolutePath()));
    }

    @Test
    public void pictureSavedByTheAgentIsExportedUnderTheUseCasePathName() throws Exception {
        // The name template "Claims/picture-${number}" gives the folder Claims and the file
        // picture-1.jpg for the first picture saved.
        start(seed("42", "local", "Claims/picture-${number}"), true);
        shadowOf(fixture.app).grantPermissions(STORAGE);
        fixture.acceptGuestReady();
        fixture.callScreen();
        RtccEngine.sendVideoFrame(64, 48, 0xff0000ff);
        // The save button is taken from the remote bar here, unlike saveDuringCall, which uses the
        // local bar.
        CallButtonBar bar = fixture.host.front().findViewById(R.id.universal_call_remote_bar);
        fixture.expect("the save button", () -> bar.find(CallButton.SAVE_MEDIA) != null);
        // Once the export is done, the saved copy in the exports folder no longer exists.
        bar.find(CallButton.SAVE_MEDIA).performClick();

        fixture.expect("the export", () -> !events.exported.isEmpty());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Claims");
        assertEquals(new File(folder, "picture-1.jpg"), events.exported.get(0).getMedia().getImage());
        assertTrue(new File(folder, "picture-1.jpg").exists());
        assertFalse(events.saved.get(0).getMedia().getImage().exists());
    }

    @Test
    public void refusedStoragePermissionShowsItsToastAndMovesNothing() throws Exception {
        start(seed("41", "local", null), false);
        MediaSavedEvent saved = saveDuringCall();

        // Without granted storage permissions, the export opens PermissionsActivity on the storage
        // pair.
        fixture.expect("the permission request", () -> fixture.host.front() instanceof PermissionsActivity);
        Activity request = fixture.host.front();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(request).getLastRequestedPermission().requestedPermissions));
        ((PermissionsActivity) request).onRequestPermissionsResult(1, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A refusal shows the toast and leaves the saved image where it is, with no export event.
        assertTrue(fixture.toastShown(R.string.universal_media_export_permission_required));
        assertTrue(saved.getMedia().getImage().exists());
        assertTrue(events.exported.isEmpty());
    }

    // ------------------------------------------------------------------ media manager

    @Test
    public void pendingPicturesAreListedAndClearMediaDeletesThem() throws Exception {
        start(seed("41", "cloud", null), false);
        MediaSavedEvent saved = saveDuringCall();

        MediaManager media = UniversalSdk.getMediaQueue();
        // The pending picture is listed because no agent is signed in to upload it.
        assertEquals(Arrays.asList(saved.getMedia()), media.listItems());
        media.clearMedia();
        // clearMedia removes the whole pictures folder, not just the listed item.
        fixture.expect("the pictures deleted", () -> !new File(fixture.app.getFilesDir(), "universal/pictures").exists());
        assertTrue(media.listItems().isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** The backend seeded as given, and the agent registered through its link if asked. */
    private void start(File seed, boolean agent) throws Exception {
        fixture = GuestCallFixture.start(seed);
        // The listener is registered before any picture is saved, so no event is missed.
        Rtcc.instance().bus().register(events);
        events.notifications = notifications();
        if (agent) {
            fixture.registerAgent();
            // Registering through the link must leave an agent signed in. Otherwise the SDK must
            // report none.
            assertNotNull(UniversalSdk.getInstance().getAgent());
        } else {
            assertNull(UniversalSdk.getInstance().getAgent());
        }
    }

    /**
     * The seed with the use case saving pictures to the given storage (under the given name when
     * not null).
     */
    @SuppressWarnings("unchecked")
    private File seed(String usecaseId, String storage, String name) throws Exception {
        // The Object adapter parses the seed into maps and lists, so only string ids equal to
        // usecaseId match, such as "41".
        JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);
        Map<String, Object> seed = (Map<String, Object>) json.fromJson(
                new String(Files.readAllBytes(new File(RestBackend.DEFAULT_SEED).toPath()), StandardCharsets.UTF_8));
        // Only the matching use case's save-picture attributes change: media becomes storage, and
        // name is set only when given.
        for (Object usecase : (List<Object>) seed.get("usecases")) {
            Map<String, Object> attributes = (Map<String, Object>) ((Map<String, Object>) usecase).get("attributes");
            if (usecaseId.equals(((Map<String, Object>) usecase).get("id"))) {
                Map<String, Object> savePicture = (Map<String, Object>) attributes.get("save-picture");
                savePicture.put("media", storage);
                if (name != null) {
                    savePicture.put("name", name);
                }
            }
        }
        // The modified seed is written as a new file, which start() hands to the fixture.
        File file = temp.newFile("seed.json");
        Files.write(file.toPath(), json.toJson(seed).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The direct call up to ACTIVE, the agent's video shown, and the save button tapped. */
    private MediaSavedEvent saveDuringCall() throws Exception {
        fixture.startDirectCall(GuestCallFixture.DIRECT_LINK);
        fixture.callScreen();
        // A frame is sent first so that the call has video to save.
        RtccEngine.sendVideoFrame(64, 48, 0xff00ff00);
        CallButtonBar bar = fixture.host.front().findViewById(R.id.universal_call_local_bar);
        fixture.expect("the save button", () -> bar.find(CallButton.SAVE_MEDIA) != null);
        bar.find(CallButton.SAVE_MEDIA).performClick();
        // Returns the first save event, since each test saves once.
        fixture.expect("the picture saved", () -> !events.saved.isEmpty());
        return events.saved.get(0);
    }

    private NotificationManager notifications() {
        return (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The titles and texts of the notifications shown. */
    private static List<String> texts(NotificationManager manager) {
        // Each notification adds two entries, title then text. A missing value becomes the string
        // "null".
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    private Notification notification(String title) {
        // The first notification shown with this title. An AssertionError is thrown if there is
        // none.
        List<Notification> shown = fixture.notifications(title);
        if (shown.isEmpty()) {
            throw new AssertionError("No notification " + title);
        }
        return shown.get(0);
    }

    private File uploads() {
        // The folder where cloud pictures wait for their upload.
        return new File(fixture.app.getFilesDir(), "universal/pictures/uploads");
    }

    private File failures() {
        // The folder where refused or failed pairs are moved, image and .meta together.
        return new File(fixture.app.getFilesDir(), "universal/pictures/failures");
    }
}
