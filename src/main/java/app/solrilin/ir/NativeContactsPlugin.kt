package app.solrilin.ir

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/** The "NativeContacts" plugin that MainActivity registers; no method of it is called yet. */
@CapacitorPlugin(name = "NativeContacts")
class NativeContactsPlugin : Plugin()
