// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core), which no package registry serves.
package org.emvco.threeds.core;

public interface ChallengeStatusReceiver {
    void completed(CompletionEvent e);

    void cancelled();

    void timedout();

    void protocolError(ProtocolErrorEvent e);

    void runtimeError(RuntimeErrorEvent e);
}
