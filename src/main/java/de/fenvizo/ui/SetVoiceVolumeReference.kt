package de.fenvizo.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to setVoiceVolume taking one Float; out-of-range values are clamped by the
 * target method.
 */
internal class SetVoiceVolumeReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        SettingsViewModel::class.java,
        "setVoiceVolume",
        "setVoiceVolume(F)V",
        0
    ),
    Function1<Float, Unit> {
  public override fun invoke(p1: Float): Unit = (this.receiver as SettingsViewModel).setVoiceVolume(p1)
}
