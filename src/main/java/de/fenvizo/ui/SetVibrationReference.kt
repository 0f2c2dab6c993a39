package de.fenvizo.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to setVibration; arity 1 and descriptor "setVibration(Z)V" must stay in step
 * with the method.
 */
internal class SetVibrationReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        SettingsViewModel::class.java,
        "setVibration",
        "setVibration(Z)V",
        0
    ),
    Function1<Boolean, Unit> {
  public override fun invoke(p1: Boolean) {
    (this.receiver as SettingsViewModel).setVibration(p1)
  }
}
