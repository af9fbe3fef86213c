/*
 * Callbacks for agent creation and for a Nice instance's STUN IP, port, port descriptor and
 * completion.
 */
package com.garderia.icsmobile;

public interface StunListener {
    void onAgentCreated();
    void onStunIpAddress(Nice nice, String stunIp);
    void onStunPort(Nice nice, int stunPort);
    void onStunPortFd(Nice nice, int localPortFd);
    void onStunComplete(Nice nice);
}
