/*
 * Drives NativeRenderer the way the ad SDK does, createView then renderAdView, with a fake Ad
 * whose fields choose what each getter answers. The tests then inspect the inflated
 * native_ad_layout: where the media view, icons and main image land, which views show or hide for
 * express ads and by star rating, which views are clickable, and how ShowHideAdInfo and SetAdInfo
 * change the layout. Some tests render several times with one renderer to check that reuse leaves
 * no stale or doubly attached children.
 */
package com.ralbelix.utils.mopub.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.ralbelix.utils.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeRendererTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh renderer
     * that it may reuse across its own renders.
     */
    private final NativeRenderer renderer = new NativeRenderer(app, R.layout.native_ad_layout);
    /**
     * Root of the latest render; view and child search it.
     */
    private View root;

    // what an ad network's adapter hands the renderer
    static class Ad extends CustomNativeAd {
        View media, iconView;
        Bitmap logo;
        boolean express;
        double rating;
        /**
         * An empty image string means no main image URL, while adChoice stays null unless a test
         * sets it.
         */
        String image = "", adChoice;

        @Override public String getTitle() { return "title"; }
        @Override public String getMainImageUrl() { return image; }
        @Override public String getAdChoiceIconUrl() { return adChoice; }
        /**
         * Autoboxes the double field, so the default answers 0.0 rather than null.
         */
        @Override public Double getStarRating() { return rating; }
        @Override public boolean isNativeExpress() { return express; }
        @Override public Bitmap getAdLogo() { return logo; }
        @Override public View getAdIconView() { return iconView; }
        @Override public View getAdMediaView(Object... objects) { return media; }
    }

    private void render(NativeRenderer r, Ad ad) {
        // Network type 0 is passed throughout, and renderAdView always gets the root that
        // createView just returned.
        root = r.createView(app, 0);
        r.renderAdView(root, ad);
    }

    private <T extends View> T view(int id) {
        return root.findViewById(id);
    }

    private View child(int id) {
        // Requires the id to name a ViewGroup; getChildAt(0) gives null for an empty container,
        // which later tests assert.
        return ((ViewGroup) view(id)).getChildAt(0);
    }

    @Test
    public void createViewHandsTheSameRootOffItsOldParent() {
        View first = renderer.createView(app, 0);
        new FrameLayout(app).addView(first);
        // createView must return the very same root each time and take it off whatever parent it
        // had.
        assertSame(first, renderer.createView(app, 0));
        assertNull(first.getParent());
    }

    @Test
    public void renderPutsTheAdIntoTheLayout() throws Exception {
        // A real PNG from the module's resources makes BitmapFactory produce a bitmap; the path is
        // relative to the module directory the test runs in.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/link.png"));
        // Port 0 picks a free port, and the handler answers every path with the PNG bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        Ad ad = new Ad();
        ad.media = new View(app);
        ad.logo = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        ad.rating = 4.5;
        ad.image = "http://127.0.0.1:" + server.getAddress().getPort() + "/main.png";
        // The main image and the AdChoice icon both come from the local server.
        ad.adChoice = ad.image;
        render(renderer, ad);

        assertEquals("title", ((TextView) view(R.id.native_title)).getText().toString());
        // The install text must be seven digits in parentheses, for example "(1234567)".
        assertTrue(((TextView) view(R.id.native_ad_install)).getText().toString().matches("\\(\\d{7}\\)"));
        assertSame(ad.media, child(R.id.native_media_layout));
        assertTrue(child(R.id.native_media_layout1) instanceof ImageView);
        assertEquals(View.GONE, view(R.id.native_custom_media_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.adIcon).getVisibility());
        RatingBar rating = view(R.id.native_star_rating);
        assertEquals(4.5f, rating.getRating(), 0.01);
        // A listener that returns true consumes the touch, so the bar's rating can't be changed by
        // the user.
        assertTrue(shadowOf(rating).getOnTouchListener().onTouch(rating, null));
        // the icon falls back to the main image; the AdChoice URL shows the privacy icon
        ImageView icon = view(R.id.native_icon_image);
        ImageView privacy = view(R.id.native_privacy_information_icon_image);
        // Polls for up to 250 × 20 ms, about 5 s, running the main looper so the posted
        // setImageBitmap calls execute, and stops once both images have arrived.
        for (int i = 0; i < 250 && (icon.getDrawable() == null || privacy.getDrawable() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);
        assertNotNull(icon.getDrawable());
        assertNotNull(privacy.getDrawable());
        assertEquals(View.VISIBLE, privacy.getVisibility());
    }

    @Test
    public void expressAdGoesToTheCustomAreaBesideItsOwnIcon() {
        Ad ad = new Ad();
        ad.media = new View(app);
        ad.iconView = new View(app);
        ad.express = true;
        render(renderer, ad);

        // An express ad's media goes to the custom area and leaves native_media_layout empty.
        assertEquals(View.VISIBLE, view(R.id.native_custom_media_layout).getVisibility());
        assertSame(ad.media, child(R.id.native_custom_media_layout));
        assertNull(child(R.id.native_media_layout));
        // The icon image stays INVISIBLE rather than GONE, and the ad's own icon view is placed in
        // the same parent.
        assertEquals(View.INVISIBLE, view(R.id.native_icon_image).getVisibility());
        assertSame(view(R.id.native_icon_image).getParent(), ad.iconView.getParent());
        assertEquals(View.GONE, view(R.id.adIcon).getVisibility());
        // the renderer is reused: the same ad again, then one with another icon view
        render(renderer, ad);
        View first = ad.iconView;
        ad.iconView = new View(app);
        render(renderer, ad);
        // The replaced icon view must be detached when a new one takes its place.
        assertNull(first.getParent());
    }

    @Test
    public void mainImageShowsWithoutMediaViewAndWithNotShowVideo() {
        Ad ad = new Ad();
        render(renderer, ad);
        // With no media view, an ImageView fills native_media_layout; a null AdChoice URL keeps
        // the privacy icon GONE.
        assertTrue(child(R.id.native_media_layout) instanceof ImageView);
        assertEquals(View.GONE, view(R.id.native_privacy_information_icon_image).getVisibility());

        ad.media = new View(app);
        // With true as the third constructor argument, the main image is shown even though the ad
        // has a media view, and that media view stays detached.
        render(new NativeRenderer(app, R.layout.native_ad_layout, true), ad);
        assertTrue(child(R.id.native_media_layout) instanceof ImageView);
        assertNull(ad.media.getParent());
    }

    @Test
    public void starRatingDecidesExtraBarGpLogoAndCtaIcon() {
        Ad ad = new Ad();
        ad.rating = 3;
        render(renderer, ad);
        // A rating of 3 shows the extra bar and the logo and uses the download icon; a rating of 0
        // hides both and uses the link icon.
        assertEquals(View.VISIBLE, view(R.id.ad_extraBar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.native_gp_logo).getVisibility());
        assertEquals(R.drawable.download, shadowOf(((ImageView) view(R.id.native_cta_icon)).getDrawable()).getCreatedFromResId());

        ad.rating = 0;
        render(renderer, ad);
        assertEquals(View.GONE, view(R.id.ad_extraBar).getVisibility());
        assertEquals(View.GONE, view(R.id.native_gp_logo).getVisibility());
        assertEquals(R.drawable.link, shadowOf(((ImageView) view(R.id.native_cta_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void clickableViewsLeaveMediaOutOnlyWhenAsked() {
        Ad ad = new Ad();
        ad.media = new View(app);
        render(renderer, ad);

        // With false, the list holds both the media view and its container; with true, the media
        // view and the custom area are left out, but the CTA icon stays.
        List<View> all = renderer.GetClickableViews(false);
        assertTrue(all.contains(ad.media));
        assertTrue(all.contains(view(R.id.native_media_layout)));

        List<View> noMedia = renderer.GetClickableViews(true);
        assertFalse(noMedia.contains(ad.media));
        assertFalse(noMedia.contains(view(R.id.native_custom_media_layout)));
        assertTrue(noMedia.contains(view(R.id.native_cta_icon)));
    }

    @Test
    public void showHideAdInfoTogglesTheBottomBar() {
        render(renderer, new Ad());
        renderer.ShowHideAdInfo(false);
        assertEquals(View.GONE, view(R.id.bottom_bar).getVisibility());
        renderer.ShowHideAdInfo(true);
        assertEquals(View.VISIBLE, view(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void setAdInfoSetsTheMediaRatioAndIgnoresBadJson() {
        render(renderer, new Ad());
        // The params object is captured before the call, so the assertion only passes if SetAdInfo
        // changes these same params in place.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view(R.id.native_media_layout).getLayoutParams();
        // imgSizeX 4 and imgSizeY 3 give the ratio "4:3"; text that is not JSON then leaves it
        // unchanged.
        renderer.SetAdInfo("{\"imgSizeX\":4,\"imgSizeY\":3}");
        assertEquals("4:3", lp.dimensionRatio);
        renderer.SetAdInfo("not json");
        assertEquals("4:3", lp.dimensionRatio);
    }
}
