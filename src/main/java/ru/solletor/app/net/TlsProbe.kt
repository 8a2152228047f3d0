/*
 * Resolves a host, opens a TCP connection to port 443, then runs a TLS handshake over that socket
 * with the host name sent as SNI, and names how it ended. A RecordingTrustManager wraps the
 * platform's default trust manager. It keeps the certificate chain the server presented and
 * records which certificate check failed. probe prefers that recorded failure over the exception
 * type when choosing the outcome. Only "reset" and "timeout" after a successful TCP connect count
 * as filtered. russianCa is read from the issuers of whatever chain reached the trust manager,
 * even when the handshake failed.
 */
package ru.solletor.app.net

import java.io.EOFException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager

/**
 * TLS-рукопожатие с ресурсом по его имени (SNI) на порту 443: чем оно кончилось,
 * не рвётся ли на имени сайта и не выдан ли сертификат российским УЦ.
 *
 * Исходы: "ok", "dnsFail", "tcpTimeout", "refused", "timeout", "reset",
 * "certUntrusted", "certMismatch", "tlsError".
 */
object TlsProbe {

    /**
     * ms is null when the probe stopped before TCP connected (dnsFail, refused, tcpTimeout); for
     * every handshake outcome, failed ones included, it holds the elapsed time.
     */
    data class Result(val outcome: String, val filtered: Boolean, val russianCa: Boolean, val ms: Double?)

    private const val PORT = 443
    /**
     * Used both as the connect timeout and as the socket read timeout, so a server that goes
     * silent mid-handshake ends in a SocketTimeoutException instead of blocking.
     */
    private const val TIMEOUT_MS = 5000
    /** Корень, которым подписаны сертификаты российского УЦ. */
    private const val RUSSIAN_ROOT = "Russian Trusted"

    fun probe(host: String): Result {
        val address = try {
            InetAddress.getByName(host)
        } catch (_: Exception) {
            // Any resolution failure, not only an unknown host, is reported as dnsFail.
            return Result("dnsFail", filtered = false, russianCa = false, ms = null)
        }
        // The clock starts after name resolution, so ms covers TCP connect plus handshake only.
        val started = System.nanoTime()
        val tcp = Socket()
        try {
            tcp.connect(InetSocketAddress(address, PORT), TIMEOUT_MS)
        } catch (e: Exception) {
            runCatching { tcp.close() }
            // Only ConnectException maps to refused; every other connect failure, a connect
            // timeout included, is reported as tcpTimeout.
            val outcome = if (e is ConnectException) "refused" else "tcpTimeout"
            return Result(outcome, filtered = false, russianCa = false, ms = null)
        }
        val trust = RecordingTrustManager()
        // The context gets no key managers and only the recording trust manager, so every server
        // certificate decision passes through it.
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        // The host name goes into the ClientHello (SNI): this is what a filter reads.
        val socket = context.socketFactory.createSocket(tcp, host, PORT, true) as SSLSocket
        // The TLS socket wraps tcp with autoClose set, so closing it in finally also closes the
        // TCP connection.
        val outcome = try {
            socket.soTimeout = TIMEOUT_MS
            // With HTTPS identification set, the socket-aware trust check also verifies that the
            // certificate names the host, which separates certMismatch from certUntrusted.
            socket.sslParameters = socket.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            socket.startHandshake()
            "ok"
        } catch (e: Exception) {
            // A recorded trust failure wins, because the CertificateException it rethrew reaches
            // here wrapped in a handshake exception. Otherwise the cause chain is searched,
            // timeouts before resets; for example, a connection reset by peer right after the
            // ClientHello yields "reset".
            trust.failure ?: when {
                e.causes().any { it is SocketTimeoutException } -> "timeout"
                e.causes().any { it is SocketException || it is EOFException } -> "reset"
                else -> "tlsError"
            }
        } finally {
            // Close errors are ignored so they cannot replace the outcome.
            runCatching { socket.close() }
        }
        // Example: 100_000_000 ns between start and this point gives ms = 100.0. The chain stays
        // empty if the server never sent certificates, and then russianCa is false.
        return Result(
            outcome,
            // TCP connected, then the handshake that names the site was cut or stalled.
            filtered = outcome == "reset" || outcome == "timeout",
            russianCa = trust.chain.any { RUSSIAN_ROOT in it.issuerX500Principal.name },
            ms = (System.nanoTime() - started) / 1_000_000.0,
        )
    }

    /**
     * Yields this throwable, then each cause in turn, stopping at the first null cause.
     */
    private fun Throwable.causes(): Sequence<Throwable> = generateSequence(this) { it.cause }

    /** Системная проверка сертификата, которая запоминает цепочку и то, на чём она споткнулась. */
    private class RecordingTrustManager : X509ExtendedTrustManager() {
        /**
         * Takes the first X509ExtendedTrustManager from the default factory initialised with a
         * null KeyStore, that is the system CA store; first() throws if there is none.
         */
        private val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509ExtendedTrustManager>().first()
        /**
         * Set by every checkServerTrusted variant before its checks run, so it is filled even when
         * a check throws.
         */
        var chain: List<X509Certificate> = emptyList()
        /**
         * Holds the name of the check that failed; it stays null when every check passed.
         */
        var failure: String? = null

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) {
            this.chain = chain.toList()
            // The chain first, without the name; then the name the socket asked for.
            record("certUntrusted") { system.checkServerTrusted(chain, authType) }
            // Runs only if the name-free check passed, because record rethrows. A bad chain is
            // therefore always certUntrusted, and certMismatch means a trusted chain issued for
            // another name.
            record("certMismatch") { system.checkServerTrusted(chain, authType, socket) }
        }

        /**
         * Same two-stage check as the socket variant, using the engine for the name check.
         */
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) {
            this.chain = chain.toList()
            record("certUntrusted") { system.checkServerTrusted(chain, authType) }
            record("certMismatch") { system.checkServerTrusted(chain, authType, engine) }
        }

        /**
         * Without a socket or engine there is no host to compare against, so only the chain is
         * checked.
         */
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            this.chain = chain.toList()
            record("certUntrusted") { system.checkServerTrusted(chain, authType) }
        }

        /**
         * Records the outcome only for a CertificateException and rethrows it so the handshake
         * still fails; any other exception passes through and leaves failure unchanged.
         */
        private fun record(outcome: String, check: () -> Unit) {
            try {
                check()
            } catch (e: CertificateException) {
                failure = outcome
                throw e
            }
        }

        /**
         * Client-side checks and accepted issuers are delegated unchanged.
         */
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) =
            system.checkClientTrusted(chain, authType, socket)

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) =
            system.checkClientTrusted(chain, authType, engine)

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            system.checkClientTrusted(chain, authType)

        override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
    }
}
