package com.jetbrains.codeWithMe.licensing

/** Verifies a licence certificate's chain against the trusted [roots]; its checks are reached through hidden members. */
class CertificateVerifier(val roots: List<ByteArray>)
