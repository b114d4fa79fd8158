// Stand-in for the MoPub ad SDK (com.mopub.mobileads.MoPubView): an empty view; every ad request reports
// to its BannerAdListener that no ad is available (MoPubErrorCode.NO_FILL). Nothing is fetched.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}

	private String adUnitId;
	private BannerAdListener bannerAdListener;

	public MoPubView(Context context) {
		super(context);
	}

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setBannerAdListener(BannerAdListener listener) {
		bannerAdListener = listener;
	}

	public void loadAd() {
		if (bannerAdListener != null) {
			// Reported inside loadAd before it returns; the SDK reports only after its request
			// completes.
			bannerAdListener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
		}
	}

	public void destroy() {
		bannerAdListener = null;
		removeAllViews();
	}
}
