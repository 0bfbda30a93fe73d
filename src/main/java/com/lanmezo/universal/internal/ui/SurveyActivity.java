/*
 * Shows a survey page after a call. start reads the survey from the session's participant
 * attributes and passes the title, button label, URL and auto flag as extras. onCreate fills the
 * prompt from these. openSurvey hides the prompt and loads the URL in the WebView, either when the
 * button is clicked or at once when the flag is set. Back steps through the page history before
 * closing the activity.
 */
package com.lanmezo.universal.internal.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.R;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.call.CallSession;

/**
 * The use case's satisfaction survey after a call: a web page. In MANUAL mode the survey title and
 * a button open it; in AUTO mode it opens at once.
 */
public class SurveyActivity extends AppCompatActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BUTTON = "button";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_AUTO = "auto";

    private WebView webView;

    /**
     * Does nothing when the participant's attributes hold no survey, its mode is NONE or it has no
     * URL.
     */
    public static void start(Context context, CallSession session) {
        Usecase.ParticipantAttributes attributes = session.usecase.getParticipantAttributes(session.config);
        Usecase.Survey survey = attributes != null ? attributes.getSurvey() : null;
        if (survey == null || survey.getMode() == null || survey.getMode() == Usecase.Survey.Mode.NONE
                || TextUtils.isEmpty(survey.getUrl())) {
            return;
        }
        Intent intent = new Intent(context, SurveyActivity.class);
        // A context that is not an activity needs this flag to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TITLE, survey.getTitle());
        intent.putExtra(EXTRA_BUTTON, survey.getButton());
        intent.putExtra(EXTRA_URL, survey.getUrl());
        // Only AUTO opens the page at once; any other mode that passed the check above shows the
        // prompt first.
        intent.putExtra(EXTRA_AUTO, survey.getMode() == Usecase.Survey.Mode.AUTO);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.universal_activity_survey);
        final Intent intent = getIntent();
        TextView titleView = findViewById(R.id.universal_survey_title);
        final Button openButton = findViewById(R.id.universal_survey_open);
        webView = findViewById(R.id.universal_survey_web);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());

        String title = intent.getStringExtra(EXTRA_TITLE);
        // An empty or missing title or button label leaves the layout's own text.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        String button = intent.getStringExtra(EXTRA_BUTTON);
        if (!TextUtils.isEmpty(button)) {
            openButton.setText(button);
        }
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from the launch intent when the button is clicked.
                openSurvey(intent.getStringExtra(EXTRA_URL));
            }
        });
        if (intent.getBooleanExtra(EXTRA_AUTO, false)) {
            openSurvey(intent.getStringExtra(EXTRA_URL));
        }
    }

    private void openSurvey(String url) {
        // Opening the page hides the prompt, and nothing here shows the prompt again.
        findViewById(R.id.universal_survey_prompt).setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // While the page is visible and has history, Back goes to the previous page; otherwise it
        // closes the activity.
        if (webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
