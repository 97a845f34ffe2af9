// Stand-in for the Haptik SDK's init settings.
package ai.haptik.android.wrapper.sdk.model

class InitData {
    var noHeader: Boolean = false
}
