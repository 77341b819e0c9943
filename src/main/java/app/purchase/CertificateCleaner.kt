package app.purchase

import app.purchase.NBMgAJy99YHCgFkdbv
import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

abstract class CertificateCleaner {
    abstract fun cleanCertificateChain(chain: List<Certificate>, hostname: String): List<Certificate>

    companion object {
        fun forTrustManager(manager: X509TrustManager): CertificateCleaner = NBMgAJy99YHCgFkdbv.IY5Ld3FzKuKlzTnuorKa().uZERKjR8sXq32j(manager)
    }
}
