/*
 * Wraps the platform default SSL socket factory so that sockets from its createSocket overloads
 * have their enabled cipher suites cut down to those in CipherSuites.ALLOWED_CIPHER_SUITES. Each
 * overload lets the delegate create the socket, then runs it through configSocket before returning
 * it. The suite-listing methods report the delegate's lists unfiltered.
 */
package app.auth

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class CipherSuiteSocketFactory private constructor(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
    /**
     * Keeps the socket's supported suites that appear in the allowed set, in the socket's own
     * order; a socket that is not an SSLSocket is left unchanged.
     */
    private fun configSocket(socket: Socket) {
        if (socket is SSLSocket) {
            socket.enabledCipherSuites = socket.supportedCipherSuites
                .filter { CipherSuites.ALLOWED_CIPHER_SUITES.contains(it) }
                .toTypedArray()
        }
    }

    companion object {
        /**
         * The only way to build the factory, since the constructor is private.
         */
        fun create(): SSLSocketFactory =
            CipherSuiteSocketFactory(SSLSocketFactory.getDefault() as SSLSocketFactory)
    }

    override fun getDefaultCipherSuites(): Array<out String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<out String> {
        return delegate.supportedCipherSuites
    }

    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        val socket = delegate.createSocket(socket, host, port, autoClose)
        configSocket(socket)
        return socket
    }

    override fun createSocket(address: InetAddress, port: Int): Socket {
        val socket = delegate.createSocket(address, port)
        configSocket(socket)
        return socket
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(address, port, localAddress, localPort)
        configSocket(socket)
        return socket
    }

    override fun createSocket(host: String, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(host, port, localAddress, localPort)
        configSocket(socket)
        return socket
    }

    override fun createSocket(host: String, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        configSocket(socket)
        return socket
    }
}
