package de.fenvizo.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to setEffectsVolume taking one Float; the method clamps the value, so any
 * float may be passed.
 */
internal class SetEffectsVolumeReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        SettingsViewModel::class.java,
        "setEffectsVolume",
        "setEffectsVolume(F)V",
        0
    ),
    Function1<Float, Unit> {
  public override fun invoke(p1: Float): Unit =
      (this.receiver as SettingsViewModel).setEffectsVolume(p1)
}
