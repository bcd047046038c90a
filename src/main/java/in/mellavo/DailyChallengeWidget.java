/*
 * Builds small and large RemoteViews from the layouts chosen in its constructor. Each build sets
 * the three configured image slots over the background and shows today's day of the month only for
 * challenge id "daily_challenge_1". Images, context and challenge id come from WidgetBase.
 */
package in.mellavo;

import android.content.Context;
import android.widget.RemoteViews;

import java.util.Calendar;

class DailyChallengeWidget extends WidgetBase {

    public DailyChallengeWidget(Context context) {
        super(context);
        // Replaces the default layouts picked by WidgetBase, so both builders below inflate these
        // layouts instead.
        smallLayoutId = R.layout.widget_small_view2;
        largeLayoutId = R.layout.widget_large_view2;
    }

    @Override
    public RemoteViews buildSmall() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), smallLayoutId);
        remoteViews.setImageViewResource(R.id.daily_challenge_img1, topImage);
        remoteViews.setImageViewResource(R.id.daily_challenge_img2, middleImage);
        remoteViews.setImageViewResource(R.id.daily_challenge_img3, bottomImage);
        remoteViews.setImageViewResource(R.id.daily_challenge_bg_small, backgroundRes);

        Calendar date = Calendar.getInstance();
        // setChallengeId must have run first, because a null challengeId throws here. On the 7th
        // of a month, "daily_challenge_1" shows "7", and any other id sets the text to an empty
        // string.
        if (challengeId.equals("daily_challenge_1")) {
            remoteViews.setTextViewText(R.id.widget2_daily_text, ""+date.get(Calendar.DATE));
        } else {
            remoteViews.setTextViewText(R.id.widget2_daily_text, "");
        }
        return remoteViews;
    }

    @Override
    public RemoteViews buildLarge() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), largeLayoutId);
        remoteViews.setImageViewResource(R.id.daily_challenge_largeimg1, topImage);
        remoteViews.setImageViewResource(R.id.daily_challenge_largeimg2, middleImage);
        // Unlike buildSmall, the third slot uses extraImage rather than bottomImage.
        remoteViews.setImageViewResource(R.id.daily_challenge_largeimg3, extraImage);
        remoteViews.setImageViewResource(R.id.daily_challenge_bg_large, backgroundRes);

        Calendar date = Calendar.getInstance();
        if (challengeId.equals("daily_challenge_1")) {
            remoteViews.setTextViewText(R.id.widget2_daily_text, ""+date.get(Calendar.DATE));
        } else {
            remoteViews.setTextViewText(R.id.widget2_daily_text, "");
        }

        return remoteViews;
    }

}
