/*
 * Seven named registration stages; the enum itself orders or links none of them.
 */
package io.misazo.kirc.client.session

enum class RegistrationState {
    Idle,
    NegotiatingCapabilities,
    Authenticating,
    WaitingForWelcome,
    Registered,
    Failed,
    Disconnected
}
