/*
 * Wraps another socket factory so that every socket it returns, from any of the five createSocket
 * overloads, has its send buffer set to TransportPolicy.SOCKET_SEND_BUFFER_BYTES, which is 64 KiB.
 */
package com.telvavex.android

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

internal class SmallSendBufferSocketFactory(private val delegate: SocketFactory) : SocketFactory() {
    /**
     * The size is set after the delegate creates the socket, so the host and port overloads apply
     * it to a socket that is already connected.
     */
    private fun Socket.capped(): Socket = apply { sendBufferSize = TransportPolicy.SOCKET_SEND_BUFFER_BYTES }
    override fun createSocket(): Socket = delegate.createSocket().capped()
    override fun createSocket(host: String, port: Int): Socket = delegate.createSocket(host, port).capped()
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        delegate.createSocket(host, port, localHost, localPort).capped()
    override fun createSocket(host: InetAddress, port: Int): Socket = delegate.createSocket(host, port).capped()
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        delegate.createSocket(address, port, localAddress, localPort).capped()
}
