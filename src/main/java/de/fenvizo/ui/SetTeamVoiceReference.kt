package de.fenvizo.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to setTeamVoice; the receiver must be a SettingsViewModel or invoke throws
 * ClassCastException.
 */
internal class SetTeamVoiceReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        SettingsViewModel::class.java,
        "setTeamVoice",
        "setTeamVoice(Z)V",
        0
    ),
    Function1<Boolean, Unit> {
  public override fun invoke(p1: Boolean) {
    (this.receiver as SettingsViewModel).setTeamVoice(p1)
  }
}
