package de.fenvizo.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to setVoice; the descriptor "setVoice(Z)V" must match the method's name and
 * Boolean parameter.
 */
internal class SetVoiceReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        SettingsViewModel::class.java,
        "setVoice",
        "setVoice(Z)V",
        0
    ),
    Function1<Boolean, Unit> {
  public override fun invoke(p1: Boolean) {
    (this.receiver as SettingsViewModel).setVoice(p1)
  }
}
