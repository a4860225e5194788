/*
 * Binds a native ad from the ad SDK to a reusable inflated layout. createView inflates the layout
 * once and hands back the same root on later calls, detaching it from any earlier parent.
 * renderAdView then looks up the child views, stores them in fields, and fills in the text, icon,
 * rating, privacy icon and media. GetClickableViews and SetAdInfo read those fields, so they only
 * act on views after renderAdView has run. Icon and image views added on one render are removed on
 * the next, so re-rendering the same root does not stack them.
 */
package com.ralbelix.utils.mopub.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.anythink.nativead.api.ATNativeAdRenderer;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.ralbelix.utils.R;
import com.ralbelix.utils.helper.Helper;
import com.ralbelix.utils.helper.ImageLoaderManager;
import com.ralbelix.utils.helper.ViewUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeRenderer implements ATNativeAdRenderer<CustomNativeAd> {

    private View root;
    private Context mContext;
    private TextView titleView;
    private TextView descView;
    private TextView ctaText;
    private View ctaView;
    private ImageView iconView;
    private View addedIconView;
    private FrameLayout contentArea,contentArea1;
    private FrameLayout customContentArea;
    private View mediaView;
    private ImageView imgView,imgView1;
    private int mLayoutId;
    private int mNetworkType;

    private View adInfoLayout;
    private FrameLayout fullClickArea;
    /**
     * When true, renderAdView never asks the ad for a media view, so the main image path is always
     * taken.
     */
    private boolean notShowVideo = false;

    /**
     * Rebuilt by every GetClickableViews call and returned directly, so a caller's list is cleared
     * and refilled by the next call.
     */
    ArrayList<View> clickableView = new ArrayList<>();


    public NativeRenderer(Context context, int layoutId){
        this.mContext  = context;
        this.mLayoutId = layoutId;
        notShowVideo = false;
    }

    public NativeRenderer(Context context, int layoutId, boolean notShowVideo){
        this.mContext  = context;
        this.mLayoutId = layoutId;
        this.notShowVideo = notShowVideo;
    }

    /**
     * Nulls and repeats are skipped, so ids missing from the layout add nothing, and a view
     * reached both directly and as a cta child is listed once.
     */
    public void AddClickView(View view){
        if(view != null && !clickableView.contains(view))
        {
            clickableView.add(view);
        }
    }

    /**
     * The text views come first, then the media containers unless excludeMedia is true, then every
     * descendant of ctaView, so touches inside the call-to-action button also count as clicks.
     */
    public ArrayList<View> GetClickableViews(boolean excludeMedia){
        clickableView.clear();

        AddClickView(iconView);
        AddClickView(ctaView);
        AddClickView(ctaText);
        AddClickView(titleView);
        AddClickView(descView);

        if(!excludeMedia){
            AddClickView(mediaView);
            AddClickView(contentArea);
            AddClickView(customContentArea);
        }

        //get all children of call to action view
        if(ctaView != null && ctaView instanceof ViewGroup){
            List<View> all = getAllChildViews(ctaView);
            for (int i = 0; i < all.size(); i++) {
                AddClickView(all.get(i));
            }
        }

        return clickableView;
    }


    /**
     * Walks the tree depth-first, adding each child followed by its own descendants; for example,
     * a cta holding A, which holds B, gives [A, B]. A view that is not a ViewGroup gives an empty
     * list.
     */
    private List<View> getAllChildViews(View view) {
        List<View> allchildren = new ArrayList<View>();
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                allchildren.add(child);
                allchildren.addAll(getAllChildViews(child));
            }
        }
        return allchildren;
    }

    public void ShowHideAdInfo(boolean show){
        if(adInfoLayout != null){
            adInfoLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View createView(Context context, int networkType) {
        mNetworkType = networkType;

        // The root is inflated only once and then reused, so it is detached first to let the
        // caller add it to a new container.
        RemoveViewFromParent(root);
        if(root == null) {
            root = LayoutInflater.from(context).inflate(mLayoutId, null);
        }

        return root;
    }

    /**
     * Expects integer keys imgSizeX and imgSizeY; {"imgSizeX":16,"imgSizeY":9} sets contentArea's
     * ratio to "16:9". If either key is absent, the ratio is left unchanged, and malformed JSON is
     * printed and ignored. The cast requires contentArea to sit in a ConstraintLayout.
     */
    public void SetAdInfo(String info){
        try {
            JSONObject jo = new JSONObject(info);
            if(jo.has("imgSizeX") && jo.has("imgSizeY")) {
                int cx = jo.getInt("imgSizeX");
                int cy = jo.getInt("imgSizeY");

                if (this.contentArea != null) {
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) contentArea.getLayoutParams();
                    lp.dimensionRatio = cx + ":" + cy;
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void RemoveViewFromParent(View view){
        ViewUtil.removeFromParent(view);
    }

    @Override
    public void renderAdView(View view, CustomNativeAd customNativeAd) {
        Helper.DebugNativeAd(customNativeAd);

        // The context is taken from the rendered view, so SetImage creates its ImageViews in that
        // view's context.
        mContext = view.getContext();
        titleView = view.findViewById(R.id.native_title);
        descView = view.findViewById(R.id.native_text);
        ctaText = view.findViewById(R.id.native_cta_txt);
        // These optional views are found by resource name at run time; a layout without them
        // yields null, and the null checks below skip them.
        TextView ctaInstallText = view.findViewById(ViewUtil.GetResourcesId(mContext,"native_ad_install", ViewUtil.ResType.id));
        View ctaExtraBar = view.findViewById(ViewUtil.GetResourcesId(mContext,"ad_extraBar", ViewUtil.ResType.id));

        ctaView = view.findViewById(R.id.native_cta);
        View ctaGpLogo = view.findViewById(ViewUtil.GetResourcesId(mContext,"native_gp_logo", ViewUtil.ResType.id));
        ImageView ctaIcon = view.findViewById(ViewUtil.GetResourcesId(mContext,"native_cta_icon", ViewUtil.ResType.id));
        RatingBar ratingBar  = view.findViewById(ViewUtil.GetResourcesId(mContext,"native_star_rating", ViewUtil.ResType.id));

        contentArea = view.findViewById(R.id.native_media_layout);
        contentArea1 = view.findViewById(R.id.native_media_layout1);

        customContentArea = view.findViewById(R.id.native_custom_media_layout);
        fullClickArea = view.findViewById(R.id.fullclickLayer);

        // 绑定MediaView
        mediaView = notShowVideo ? null : customNativeAd.getAdMediaView(contentArea, contentArea.getWidth(), contentArea.getHeight());

        adInfoLayout = view.findViewById(R.id.bottom_bar);

        Bitmap adLogo = customNativeAd.getAdLogo();
        ImageView adLogoImg = view.findViewById(R.id.adIcon);
        // With no SDK logo bitmap, the ad logo view is hidden rather than showing stale content.
        if(adLogoImg != null){
            if(adLogo != null) {
                adLogoImg.setImageBitmap(adLogo);
                adLogoImg.setVisibility(View.VISIBLE);
            }
            else{
                adLogoImg.setVisibility(View.GONE);
            }
        }

        // 绑定IconView
        iconView = view.findViewById(R.id.native_icon_image);

        View iconadview = customNativeAd.getAdIconView();
        // The icon view added by the previous render is detached before the new one is remembered,
        // so repeated renders leave at most one SDK icon.
        RemoveViewFromParent(addedIconView);
        addedIconView = iconadview;
        if (iconadview != null) {
            // INVISIBLE rather than GONE keeps the placeholder's space in the layout, and the SDK
            // icon is added beside it using the same layout params.
            iconView.setVisibility(View.INVISIBLE);
            ((ViewGroup) iconView.getParent()).addView(iconadview, iconView.getLayoutParams());
        } else {
            iconView.setVisibility(View.VISIBLE);
            if(!(iconView instanceof CircleImageView)) {
                iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            // Falls back to the main image URL when the icon URL is null or empty.
            ImageLoaderManager.loadImage((customNativeAd.getIconImageUrl()!=null && !customNativeAd.getIconImageUrl().isEmpty())?customNativeAd.getIconImageUrl():customNativeAd.getMainImageUrl(), iconView);
        }

        // 绑定RatingView,星级不可点击修改
        if (ratingBar != null) {
            ratingBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            ratingBar.setRating(customNativeAd.getStarRating().floatValue());
        }

        // 绑定Privacy icon,如果无返回privacy information icon则隐藏
        ImageView imgPrivacy  = view.findViewById(R.id.native_privacy_information_icon_image);
        if (!TextUtils.isEmpty(customNativeAd.getAdChoiceIconUrl())) {
            imgPrivacy.setVisibility(View.VISIBLE);
            imgPrivacy.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoaderManager.loadImage(customNativeAd.getAdChoiceIconUrl(), imgPrivacy);
        } else {
            imgPrivacy.setVisibility(View.GONE);
        }

        if (customNativeAd.isNativeExpress()) {
            // 如果是模版渲染的广告，显示customContentArea
            customContentArea.setVisibility(View.VISIBLE);
        }
        else{
            customContentArea.setVisibility(View.GONE);
        }

        // 绑定MainImage
        if (mediaView != null) {
            // The optional second slot always shows the static main image, even when video goes
            // into the main slot.
            if(contentArea1 != null){
                contentArea1.setVisibility(View.VISIBLE);
                contentArea1.removeAllViews();
                RemoveViewFromParent(imgView1);
                imgView1 = SetImage(contentArea1, customNativeAd.getMainImageUrl());
            }
            // Both containers are cleared, because the previous ad may have placed its media in
            // either one.
            contentArea.removeAllViews();
            customContentArea.removeAllViews();

            // 如果是模版广告,MediaView放在customContentArea中;自渲染则放在contentArea中.
            if (customNativeAd.isNativeExpress()) {
                customContentArea.addView(mediaView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                contentArea.addView(mediaView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else {
            contentArea.removeAllViews();
            RemoveViewFromParent(imgView);
            imgView = SetImage(contentArea, customNativeAd.getMainImageUrl());
            // Without a video, the image becomes mediaView, so GetClickableViews still includes
            // the main picture.
            mediaView = imgView;

            if(contentArea1 != null){
                contentArea1.setVisibility(View.VISIBLE);
                contentArea1.removeAllViews();
                RemoveViewFromParent(imgView1);
                imgView1 = SetImage(contentArea1, customNativeAd.getMainImageUrl());
            }
        }

        titleView.setText(customNativeAd.getTitle());
        descView.setText(customNativeAd.getDescriptionText());
        ctaText.setText(customNativeAd.getCallToActionText());

        if(ctaInstallText != null){
            int min = 1000000;
            int max = 9000000;
            int randomNum = (int)((Math.random() * (max - min)) + min);
            ctaInstallText.setText("(" + randomNum + ")");
        }

        // A rating above zero shows the extra bar and the logo and picks the download icon; for
        // example, 4.5 shows both with download, and 0 hides them and uses the link icon.
        if(ctaExtraBar != null){
            ctaExtraBar.setVisibility(customNativeAd.getStarRating().doubleValue() > 0 ? View.VISIBLE:View.GONE);
        }

        if(ctaGpLogo != null){
            ctaGpLogo.setVisibility(customNativeAd.getStarRating().doubleValue() > 0 ? View.VISIBLE:View.GONE);
        }

        if(ctaIcon != null){
            ctaIcon.setImageResource(customNativeAd.getStarRating().doubleValue() > 0 ? R.drawable.download:R.drawable.link);
        }
    }

    /**
     * Negative sizes on the parent (MATCH_PARENT or WRAP_CONTENT) are both set to MATCH_PARENT,
     * which changes the parent's own params. The new view fills the parent and stretches the
     * image. The caller must remove any earlier image itself.
     */
    private ImageView SetImage(ViewGroup parent, String url){
        ImageView imgView = new ImageView(mContext);
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        if(lp.width < 0){
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if(lp.height < 0){
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        parent.addView(imgView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageLoaderManager.loadImage(url, imgView);
        return imgView;
    }
}
