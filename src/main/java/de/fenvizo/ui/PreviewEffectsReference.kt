package de.fenvizo.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument function reference to previewEffects; invoking it plays the shot feedback through
 * the bound view model.
 */
internal class PreviewEffectsReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        SettingsViewModel::class.java,
        "previewEffects",
        "previewEffects()V",
        0
    ),
    Function0<Unit> {
  public override fun invoke() {
    (this.receiver as SettingsViewModel).previewEffects()
  }
}
