/*
 * Holds the resources for one widget and builds its small and large RemoteViews. The constructor
 * loads the label string, decodes the icon bitmap and sets the default background and layouts.
 * Setters then supply the image resources and challenge id, and the build methods set each image
 * view from those fields. Subclasses replace the layout ids and builders.
 */
package in.mellavo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

class WidgetBase {
    Context context;
    Resources resources;
    String label;
    Bitmap icon;
    int iconRes;
    /**
     * Defaults that subclasses replace in their constructors before any build call.
     */
    int smallLayoutId, largeLayoutId;
    /**
     * Resource ids stay 0 until their setters run. The small layout uses top, middle and bottom;
     * the large layout uses top, middle and extra.
     */
    int topImage, middleImage, bottomImage, extraImage;
    int backgroundRes;
    String challengeId;
    String title;

    public WidgetBase(Context ctx) {
        context = ctx;
        resources = ctx.getResources();
        label = ctx.getResources().getString(R.string.widget_label);
        // Decodes the bitmap once per instance, so getIcon returns the same object on each call.
        icon = BitmapFactory.decodeResource(resources, R.drawable.icon);
        iconRes = R.mipmap.ic_launcher;
        backgroundRes = R.drawable.ws_bg;
        smallLayoutId = R.layout.widget_small_view;
        largeLayoutId = R.layout.widget_large_view;
    }

    public RemoteViews buildSmall() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), smallLayoutId);
        remoteViews.setImageViewResource(R.id.daily_challenge_img1, topImage);
        remoteViews.setImageViewResource(R.id.daily_challenge_img2, middleImage);
        remoteViews.setImageViewResource(R.id.daily_challenge_img3, bottomImage);
        remoteViews.setImageViewResource(R.id.daily_challenge_bg_small, backgroundRes);
        return remoteViews;
    }

    /**
     * The third image slot takes extraImage, not bottomImage.
     */
    public RemoteViews buildLarge() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), largeLayoutId);
        remoteViews.setImageViewResource(R.id.daily_challenge_largeimg1, topImage);
        remoteViews.setImageViewResource(R.id.daily_challenge_largeimg2, middleImage);
        remoteViews.setImageViewResource(R.id.daily_challenge_largeimg3, extraImage);
        remoteViews.setImageViewResource(R.id.daily_challenge_bg_large, backgroundRes);
        return remoteViews;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getLabel() {
        return label;
    }

    public void setTopImage(int img) {
        topImage = img;
    }

    public void setBackgroundRes(int img) {
        backgroundRes = img;
    }

    public void setMiddleImage(int img) {
        middleImage = img;
    }

    public void setBottomImage(int img) {
        bottomImage = img;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    public void setExtraImage(int img) {
        extraImage = img;
    }

}
