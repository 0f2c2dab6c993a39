package de.fenvizo.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument function reference to testVoice; arity 0 and descriptor "testVoice()V" must match
 * the method signature.
 */
internal class TestVoiceReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        SettingsViewModel::class.java,
        "testVoice",
        "testVoice()V",
        0
    ),
    Function0<Unit> {
  public override fun invoke() {
    (this.receiver as SettingsViewModel).testVoice()
  }
}
