// Stand-in for the Haptik SDK (served by no registry here): keeps what it was given.
package ai.haptik.android.wrapper.sdk

import ai.haptik.android.wrapper.sdk.model.InitData
import android.content.Context

object HaptikSDK {
    var initData: InitData? = null

    fun init(context: Context, data: InitData) {
        initData = data
    }
}
