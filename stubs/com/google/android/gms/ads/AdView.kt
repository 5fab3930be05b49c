// Stand-in for Google Mobile Ads (play-services-ads) AdView/AdRequest: the real SDK is not served by any registry
// reachable here. Ads are not rebuilt: this is an empty FrameLayout whose loadAd/destroy do nothing, so the
// app's layout and code paths run without showing ads.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    fun loadAd(request: AdRequest) {}

    fun destroy() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
