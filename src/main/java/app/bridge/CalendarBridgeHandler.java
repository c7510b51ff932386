/*
 * handle reads the four query values and converts start and end with parseTime, whose -1 marks a
 * value that is missing or not ISO 8601. After checking title and start it fills an ACTION_INSERT
 * intent and passes it to startForResult under REQUEST_CODE, whose handler turns the closing
 * result code into the reply. When no calendar app takes the intent, the base class answers
 * ERROR_NOT_AVAILABLE instead.
 */
package app.bridge;

import android.content.Intent;
import android.provider.CalendarContract;
import android.text.TextUtils;

import app.handler.ActivityResultHandler;
import app.kgo.url.KgoUrlAlias;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * calendar/add?callback&title&start&end&location: opens the calendar app's insert screen for the
 * event and answers {"completed": bool} once it closes. Times are ISO 8601: with an offset
 * ("2030-05-04T10:00:00Z"), local ("2030-05-04T10:00") or a date alone, which makes an all-day
 * event.
 */
public class CalendarBridgeHandler extends BridgeHandler {
    public static final int REQUEST_CODE = 63;

    public CalendarBridgeHandler(KgoUrlAlias request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void handle() {
        String title = request.getQueryValue("title");
        String start = request.getQueryValue("start");
        String end = request.getQueryValue("end");
        String location = request.getQueryValue("location");

        long startMillis = parseTime(start);
        // End is optional: when it is missing or unreadable the intent simply has no end time, and
        // the command does not fail.
        long endMillis = parseTime(end);
        // Passing this check means start is non-empty, so start.contains below cannot see null.
        if (TextUtils.isEmpty(title) || startMillis < 0) {
            replyError(ERROR_BAD_PARAMETERS, "Missing parameter", "An event needs a title and a start time");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        if (endMillis >= 0) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        }
        // Only the date-time forms contain a 'T', so "2030-05-04" becomes an all-day event and
        // "2030-05-04T10:00" does not.
        if (!start.contains("T")) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        }
        if (!TextUtils.isEmpty(location)) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }

        startForResult(intent, REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void handleResult(int resultCode, Intent data) {
                replyCompleted(resultCode);
            }
        });
    }

    /**
     * Milliseconds since the epoch, or -1 when the time is missing or not ISO 8601.
     */
    public static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return -1;
        }
        try {
            // The forms are tried from most to least specific: "2030-05-04T10:00:00Z" succeeds
            // here, while "2030-05-04T10:00" has no offset, fails, and is read below in the
            // device's zone.
            return OffsetDateTime.parse(time).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDate.parse(time).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }
}
