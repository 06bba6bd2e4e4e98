/*
 * Full-screen reminder activity for a meeting, shown over the lock screen with the screen turned
 * on, that vibrates in a repeating pattern until stopped or confirmed. The meeting id comes from
 * the "m_i" intent extra. The reminder is shown only when the approved participation intents minus
 * one equal the meeting's needed companions count; otherwise the activity finishes at once. The
 * text joins the reminder string, the meeting activity's description and, when there are
 * companions, a count appendix.
 */
package com.ralratra.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.helper.participationIntent.ApprovedParticipationIntentsCounter;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.MeetingActivity;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesProvider;

public class ReminderAboutMeetingDialog extends Activity
    implements android.view.View.OnClickListener {

  private Vibrator vibrator;

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    int meetingId = getIntent().getIntExtra("m_i", 0);
    ApprovedParticipationIntentsCounter approvedParticipationIntentsCounter =
        new ApprovedParticipationIntentsCounter(this);
    int count = approvedParticipationIntentsCounter.count(meetingId);
    // One is subtracted from the approved count: for example 3 approved intents give 2 companions,
    // which must match the meeting's needed count.
    int companionsCount = count - 1;
    Meeting meeting = MeetingsProvider.getInstance(this).get(meetingId);

    // Any mismatch, higher or lower, finishes without showing anything.
    if (meeting.getNeededCompanionsCount() == companionsCount) {
      setContentView(R.layout.activity_meeting_reminder);
      Window window = getWindow();
      // These flags let the reminder appear over the keyguard and wake the screen.
      window.addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
      window.addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      window.addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
      Button okButton = (Button) findViewById(R.id.okButton);
      okButton.setOnClickListener(this);
      MeetingActivitiesProvider meetingActivitiesProvider =
          MeetingActivitiesProvider.getInstance(this);
      MeetingActivity meetingActivity = meetingActivitiesProvider.get(meeting.getActivityId());
      TextView reminderLabel = (TextView) findViewById(R.id.reminderLabel);
      String text = getReminderText(companionsCount, meetingActivity);
      reminderLabel.setText(text);
    } else {
      finish();
    }

  }

  @Override
  public void onStart() {

    super.onStart();
    // Zero delay, then 200 ms on, 100 off, 300 on, 400 off; repeat index 0 loops the whole pattern
    // until cancel is called.
    long[] pattern = { 0, 200, 100, 300, 400 };
    vibrator.vibrate(pattern, 0);

  }

  @Override
  protected void onStop() {

    super.onStop();
    // Stopping cancels the vibration so it does not continue once the activity is no longer
    // visible.
    vibrator.cancel();

  }

  @Override
  public void onClick(final View view) {

    switch (view.getId()) {
      case R.id.okButton:
        vibrator.cancel();
        finish();
        break;
      default:
        break;
    }

  }

  private String getReminderText(final int companionsCount, final MeetingActivity meetingActivity) {

    String withAppendix = "";
    // Zero companions adds no appendix, leaving a trailing space after the description. For 1 the
    // appendix is the "with" string, space, 1, space and the singular string; for 2 or more it
    // uses the plural string.
    if (companionsCount != 0) {
      StringBuilder appendixBuilder = new StringBuilder();
      appendixBuilder.append(getString(R.string.with));
      appendixBuilder.append(' ');
      appendixBuilder.append(companionsCount);
      appendixBuilder.append(' ');
      if (companionsCount > 1) {
        appendixBuilder.append(getString(R.string.companions));
      } else {
        appendixBuilder.append(getString(R.string.companion));
      }
      withAppendix = appendixBuilder.toString();
    }
    String reminderText =
        getString(R.string.reminder) +
        " " +
        meetingActivity.getDescription() +
        " " +
        withAppendix;
    return reminderText;

  }

}
