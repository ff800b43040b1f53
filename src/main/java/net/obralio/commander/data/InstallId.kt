package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * The id is returned through the ref. A stored id is reused, otherwise an 8-character one is
 * generated.
 */
internal fun MutablePreferences.installId(id: Ref.ObjectRef<String>) {
   id.element = this[Settings.KEY_INSTALL_ID] ?: UUID.randomUUID().toString().take(8)
   // Persist the id, whether it was read back or newly generated
   this.set(Settings.KEY_INSTALL_ID, id.element)
}
