package app.solrilin.ir

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/** The "NativeFiles" plugin that MainActivity registers; no method of it is called yet. */
@CapacitorPlugin(name = "NativeFiles")
class NativeFilesPlugin : Plugin()
