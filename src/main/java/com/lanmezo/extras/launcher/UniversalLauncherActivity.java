/*
 * Shows a launcher screen that offers to open an SMS, email or browser app, unless the SDK reports
 * an active scenario, in which case it resumes that scenario and closes at once. onCreate
 * initializes UniversalSdk, builds the message text with an optional clickable quality-of-service
 * link, and wires each button to an intent from resolveIntent, which gives null, one app's launch
 * intent, or a chooser over several apps. A button is visible only when its boolean resource is
 * true and an intent was found. onResume resumes the scenario whenever the screen comes back to
 * the foreground.
 */
package com.lanmezo.extras.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.util.ActivityUtils;
import com.lanmezo.universal.util.SpanBuilder;

import java.util.ArrayList;
import java.util.List;

public class UniversalLauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before UniversalSdk.getInstance(), which is called right after.
        UniversalSdk.init(this.getApplicationContext());

        // With a scenario already active the layout is never inflated; finish() followed by return
        // skips all of the view setup below.
        if (UniversalSdk.getInstance().isScenarioInState(Scenario.ScenarioStatus.ACTIVE)) {
            UniversalSdk.getInstance().resumeScenario();
            finish();
            return;
        }

        setContentView(LayoutIds.universal_extras_launcher_activity);

        // Icon
        Drawable icon = loadIcon();
        // The title is hidden only when there is no icon and the name string is empty; loadIcon
        // returns null when the drawable lookup throws.
        if (icon == null && TextUtils.isEmpty(getString(StringIds.universal_extras_launcher_name))) {
            View titleView = findViewById(ViewIds.universal_extras_launcher_title);
            titleView.setVisibility(View.GONE);
        }

        // Message
        TextView textView = findViewById(ViewIds.universal_extras_launcher_message);
        // findActivityClass may give null, and buildQualityOfServiceText then contributes an empty
        // string to the message.
        Class<? extends Activity> qosClass = ActivityUtils.findActivityClass(this, "com.lanmezo.extras.launcher.QualityOfServiceActivity");
        CharSequence qosText = buildQualityOfServiceText(qosClass);

        textView.setText(TextUtils.concat(getText(StringIds.universal_extras_launcher_message), qosText));
        // Without LinkMovementMethod the ClickableSpan in the quality-of-service text would not
        // receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // SMS
        boolean isSmsButtonEnabled = getResources().getBoolean(LauncherResources.universal_extras_launcher_button_sms);
        // The smsto: intent only serves to find which apps handle SMS; resolveIntent hands back
        // those apps' launch intents, not a compose screen.
        final Intent smsIntent = resolveIntent(this, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
        Button smsButton = findViewById(ViewIds.universal_extras_launcher_button_sms);
        smsButton.setVisibility(isSmsButtonEnabled && smsIntent != null ? View.VISIBLE : View.GONE);
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSafely(smsIntent);
            }
        });

        // Email
        boolean isEmailButtonEnabled = getResources().getBoolean(LauncherResources.universal_extras_launcher_button_email);
        final Intent emailIntent = resolveIntent(this, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        Button emailButton = findViewById(ViewIds.universal_extras_launcher_button_email);
        emailButton.setVisibility(isEmailButtonEnabled && emailIntent != null ? View.VISIBLE : View.GONE);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSafely(emailIntent);
            }
        });

        // Browser
        boolean isBrowserButtonEnabled = getResources().getBoolean(LauncherResources.universal_extras_launcher_button_browser);
        // A bare https: view intent is the probe used to list apps that can open web links.
        final Intent browserIntent = resolveIntent(this, new Intent(Intent.ACTION_VIEW, Uri.parse("https:")));
        Button browserButton = findViewById(ViewIds.universal_extras_launcher_button_browser);
        browserButton.setVisibility(isBrowserButtonEnabled && browserIntent != null ? View.VISIBLE : View.GONE);
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSafely(browserIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UniversalSdk.getInstance().resumeScenario();
    }

    /**
     * Any exception from the drawable lookup, such as a missing resource, is treated as having no
     * icon.
     */
    private Drawable loadIcon() {
        try {
            return ContextCompat.getDrawable(this, DrawableResourceIds.universal_icon);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an empty string when the class is null or no activity resolves for it, so the caller
     * can concatenate the result unconditionally.
     */
    private CharSequence buildQualityOfServiceText(Class<? extends Activity> qosClass) {
        if (qosClass == null) {
            return "";
        }
        final Intent intent = new Intent(this, qosClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getPackageManager()) == null) {
            return "";
        }

        SpanBuilder spanBuilder = new SpanBuilder();
        spanBuilder.append("\n\n");

        // Pushes and pops pair up like a stack: the image covers only the single space appended
        // after it, the underline covers only the label, and the clickable and alignment spans
        // cover the icon, the gap and the label.
        spanBuilder.pushSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL));
        spanBuilder.pushSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                widget.playSoundEffect(SoundEffectConstants.CLICK);
                widget.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                startActivity(intent);
            }

            // Left empty so the link keeps the normal text colour and gets no default link
            // underline; only the UnderlineSpan below underlines the label.
            @Override
            public void updateDrawState(TextPaint ds) {
            }
        });
        spanBuilder.pushSpan(new ImageSpan(this, DrawableResourceIds.universal_extras_launcher_qos_icon));
        spanBuilder.append(' ');
        spanBuilder.pop();
        spanBuilder.append("  ");
        spanBuilder.pushSpan(new UnderlineSpan());
        spanBuilder.append(getText(StringIds.universal_extras_launcher_qos));
        spanBuilder.pop();
        spanBuilder.pop();
        spanBuilder.pop();

        // The zero-width space is appended after every span is closed, so the text does not end
        // inside the clickable span.
        spanBuilder.append("\u200B");
        return spanBuilder.build();
    }

    /**
     * Turns a probe intent into something startable: null when nothing matches or the query
     * throws, one app's launch intent for a single match, otherwise launch intents labelled with
     * each app's name and icon. Example: three matches that all have launch intents give a chooser
     * targeting the first, with the other two as initial intents.
     */
    private static Intent resolveIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolves;
        try {
            resolves = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            return null;
        }

        if (resolves.isEmpty()) {
            return null;
        } else if (resolves.size() == 1) {
            // For a single match its launch intent is returned directly, and it is null when that
            // package has no launcher activity.
            return pm.getLaunchIntentForPackage(resolves.get(0).activityInfo.packageName);
        }

        List<Intent> targetIntents = new ArrayList<>(resolves.size());
        for (ResolveInfo resolve : resolves) {
            Intent pkgIntent = pm.getLaunchIntentForPackage(resolve.activityInfo.packageName);
            // Packages without a launch intent are dropped, so several matches can still reduce to
            // one intent or to none.
            if (pkgIntent != null) {
                targetIntents.add(new LabeledIntent(pkgIntent, resolve.activityInfo.packageName,
                        resolve.loadLabel(pm), resolve.icon));
            }
        }

        if (targetIntents.isEmpty()) {
            return null;
        } else if (targetIntents.size() == 1) {
            return targetIntents.get(0);
        }

        // remove(0) makes the first intent the chooser's target and keeps it out of
        // EXTRA_INITIAL_INTENTS, so no app is listed twice.
        Intent chooser = Intent.createChooser(targetIntents.remove(0), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new LabeledIntent[0]));
        return chooser;
    }

    /**
     * Catches any exception from starting the activity and prints its stack trace, so a failed
     * launch does not crash the screen.
     */
    private void startSafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
