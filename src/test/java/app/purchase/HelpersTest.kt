/*
 * Tests small helpers in this package. ByteArrayBuilder grows past its initial bytes. copyRange
 * and ranges reject bad bounds. toCollection returns its receiver in some cases and a HashSet in
 * others. RandomSource gives one Random per thread. ThrowableInfo keeps the message, class,
 * filtered stack and cause chain. CertificateCleaner trims a chain after a trusted self-signed
 * certificate.
 */
package app.purchase

import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Random
import java.util.concurrent.Executors
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class HelpersTest {
    @Test
    fun byteArrayBuilderKeepsInitialBytesAppendsAndGrows() {
        val builder = ByteArrayBuilder(byteArrayOf(1, 2))
        // Starting from two bytes, 23 writes give 25, so the builder must grow beyond its initial
        // array.
        for (b in 3..25) builder.write(b.toByte())
        assertEquals(25, builder.size())
        assertArrayEquals(ByteArray(25) { (it + 1).toByte() }, builder.toArray())
    }

    @Test
    fun rangeChecksFailWhereTheJdkWouldPadOrLoop() {
        val bytes = byteArrayOf(1, 2, 3)
        // Copies indexes 1 up to 3, exclusive: [2, 3].
        assertArrayEquals(byteArrayOf(2, 3), copyRange(bytes, 1, 3))
        try {
            // An end past the size throws with this message, where the JDK's copyOfRange would pad
            // with zeros.
            copyRange(bytes, 1, 4)
            throw AssertionError("copyRange padded past the end")
        } catch (e: IndexOutOfBoundsException) {
            assertEquals("toIndex (4) is greater than size (3).", e.message)
        }
        try {
            (0 until 5) step 0
            throw AssertionError("step 0 accepted")
        } catch (e: IllegalArgumentException) {
            assertEquals("Step must be positive, was: 0.", e.message)
        }
    }

    @Test
    fun toCollectionConvertsOnlyWhereNeeded() {
        val set = setOf(1, 2)
        // Cases asserted: a Set comes back as itself. A three-element list with a one-element
        // argument comes back as itself, but with a two-element argument it becomes an equal
        // HashSet. A two-element list with a two-element argument comes back as itself. A plain
        // Iterable becomes a HashSet, dropping the duplicate 2.
        assertSame(set, set.toCollection(listOf(1, 2, 3)))
        val large = arrayListOf(1, 2, 3)
        assertSame(large, large.toCollection(listOf(1)))
        assertEquals(HashSet(large), large.toCollection(listOf(1, 2)))
        val small = arrayListOf(1, 2)
        assertSame(small, small.toCollection(listOf(1, 2)))
        assertEquals(hashSetOf(1, 2), Iterable { listOf(1, 2, 2).iterator() }.toCollection(listOf(1)))
    }

    @Test
    fun randomSourceGivesEachThreadItsOwnRandom() {
        val source = RandomSource()
        val mine = source.random()
        // The same thread gets the same Random back, and another thread gets a different one.
        assertSame(mine, source.random())
        val other = Executors.newSingleThreadExecutor().run {
            try { submit<Random> { source.random() }.get() } finally { shutdown() }
        }
        assertNotSame(mine, other)
        assertTrue(source.nextInt(10) in 0..9)
    }

    @Test
    fun throwableInfoKeepsMessageClassAndCauseChain() {
        val error = RuntimeException("outer", IllegalStateException("inner"))
        // The filter keeps only the first frame, so one frame remains. The cause is converted too,
        // and the chain ends with a null cause.
        val info = ThrowableInfo(error, StackTraceFilter { it.copyOf(1) })
        assertEquals("outer", info.message)
        assertEquals("java.lang.RuntimeException", info.className)
        assertEquals(1, info.stackTrace.size)
        assertEquals("inner", info.cause.message)
        assertEquals("java.lang.IllegalStateException", info.cause.className)
        assertNull(info.cause.cause)
    }

    @Test
    fun certificateCleanerDropsWhatFollowsATrustedSelfSignedCertificate() {
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(PEM.byteInputStream())
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("test", cert)
        }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(keyStore)
        // The key store trusts only this certificate, so the trust manager, and the cleaner built
        // from it, know it as a trusted self-signed root.
        val cleaner = CertificateCleaner.forTrustManager(factory.trustManagers[0] as X509TrustManager)
        // The chain [cert, cert] is cut after the first trusted self-signed entry, leaving [cert].
        assertEquals(listOf(cert), cleaner.cleanCertificateChain(listOf(cert, cert), "test"))
    }

    private companion object {
        // Self-signed EC certificate for CN=test.
        const val PEM = """-----BEGIN CERTIFICATE-----
MIIBdTCCARugAwIBAgIUVFzXxf6Pt0FgmxwCD+oNbgGecn4wCgYIKoZIzj0EAwIw
DzENMAsGA1UEAwwEdGVzdDAgFw0yNjEyMTUyMzM2MjlaGA8yMTI2MTEyMTIzMzYy
OVowDzENMAsGA1UEAwwEdGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABMn+
yS5bWCOP5cfxWLL7yTSXuJxX0J/bgKAAJ//Fdf/5gbD9ywh3/pZ5oxdwoQGsy7aq
aaqzRX090BMLZ9iDHnCjUzBRMB0GA1UdDgQWBBR/O4TCPz2PSiPnpt1IRXhZDhbi
aTAfBgNVHSMEGDAWgBR/O4TCPz2PSiPnpt1IRXhZDhbiaTAPBgNVHRMBAf8EBTAD
AQH/MAoGCCqGSM49BAMCA0gAMEUCIQDfPFkMKkHPOdV/aUbcDH02CLvjenb6yC59
fZnlNoehTgIgHXNOxZ/v2/EsdiKMpv7YsASVBAV8QladbbYJoTCuB/M=
-----END CERTIFICATE-----"""
    }
}
