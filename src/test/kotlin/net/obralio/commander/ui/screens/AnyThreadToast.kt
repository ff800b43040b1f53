package net.obralio.commander.ui.screens

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Under compose ui-test a screen's coroutine resumes on the thread that finished its settings write,
 * not on the main thread as on a phone; this toast (Robolectric's, shown list and all) can be made there.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    /**
     * The empty body skips Toast's own constructor, which needs a Looper on the calling thread.
     */
    @Implementation protected fun __constructor__(ctx: Context, looper: Looper?) {}
}
