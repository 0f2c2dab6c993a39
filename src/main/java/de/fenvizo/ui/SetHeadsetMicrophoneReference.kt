package de.fenvizo.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to setHeadsetMicrophone; arity 1 and descriptor "setHeadsetMicrophone(Z)V"
 * must match the method exactly.
 */
internal class SetHeadsetMicrophoneReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        SettingsViewModel::class.java,
        "setHeadsetMicrophone",
        "setHeadsetMicrophone(Z)V",
        0
    ),
    Function1<Boolean, Unit> {
  public override fun invoke(p1: Boolean) {
    (this.receiver as SettingsViewModel).setHeadsetMicrophone(p1)
  }
}
