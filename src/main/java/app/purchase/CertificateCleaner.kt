/*
 * Wraps OkHttp's platform chain cleaner, built for a given trust manager, behind an abstract type,
 * so callers can clean a hostname's certificate chain without using the internal Platform API.
 */
package app.purchase

import okhttp3.internal.platform.Platform
import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

abstract class CertificateCleaner {
    abstract fun cleanCertificateChain(chain: List<Certificate>, hostname: String): List<Certificate>

    companion object {
        fun forTrustManager(manager: X509TrustManager): CertificateCleaner = Platform.get().buildCertificateChainCleaner(manager).let { cleaner ->
            object : CertificateCleaner() {
                override fun cleanCertificateChain(chain: List<Certificate>, hostname: String) = cleaner.clean(chain, hostname)
            }
        }
    }
}
