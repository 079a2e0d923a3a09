/*
 * Decides whether the installation holds a usable license for any product code supplied by
 * LicensingData. hasLicenseKey only asks whether the licensing facade has a confirmation stamp for
 * a code. isLicenseValid runs checkItem for each code and stops at the first success. checkItem
 * chooses one of three stamp formats by prefix: a license-info entry, a signed entry checked
 * against a certificate chain, or an EAP entry with an expiry time. Its prefixes, roots, clock and
 * tolerance come from reflective calls keyed by values derived from one per-call key, and the
 * companion fills its string table once in its init block.
 */
package com.intellij.cwm.licensing

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateVerifier
import com.jetbrains.codeWithMe.licensing.LicenseInfo
import com.jetbrains.codeWithMe.model.ReflectionIndex
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

/**
 * The private constructor means instances can only be created from inside this class.
 */
internal class LicenseChecker private constructor() {
  /**
   * Recomputed on every read; each check reads it once before looping, so one pass sees a single
   * list.
   */
  val productCodes: List<String>
    get() {
      return LicensingData.getParts()
    }

  /**
   * The registry key is produced by decodeString, which decrypts it on first use and serves the
   * cached string afterwards.
   */
  val isRegistryFlagSet: Boolean
    get() {
      return Registry.`is`(decodeString(-1069137990 - 8692, -1069137990 - -4394, 131117830759201L.toInt()))
    }

  /**
   * Returns true as soon as any code has a non-null stamp; the stamp's content is not examined. An
   * empty code list gives false.
   */
  fun hasLicenseKey(): Boolean {
    val key = 115904563280332L
    val markers = LicensingData.getMarkers()
    val codes = this.productCodes
    for (code in codes) {
      // reads the static instance field; the value itself is not used
      ReflectionIndex.field(8863701526150706864L, key).get(null)
      // A non-null markers value forces the stamp to null for every code, so the method returns
      // false; a missing facade also yields null through the safe call.
      val stamp = if (markers == null) LicensingFacade.getInstance()?.getConfirmationStamp(code) else null
      if (stamp != null) {
        return true
      }
    }
    return false
  }

  /**
   * Same loop shape as hasLicenseKey, but each code goes through checkItem. A thrown exception
   * counts as false, so a malformed stamp for one code does not stop the other codes from being
   * tried.
   */
  val isLicenseValid: Boolean
    get() {
      val key = 126345908328042L
      val markers = LicensingData.getMarkers()
      val productCodes = this.productCodes
      for (productCode in productCodes) {
        // reads the static instance field; the value itself is not used
        ReflectionIndex.field(1487360026990516502L, key).get(null)
        val valid = runCatching {
          if (markers == null) checkItem(productCode, key) else false
        }.getOrDefault(false)
        if (valid) {
          return true
        }
      }
      return false
    }

  /**
   * Each XOR of key with a constant gives a lookup argument. For the "Mix" values the bits above
   * the lowest byte become the key and the lowest byte becomes the salt: shl 56 then ushr 56 keeps
   * bits 0 to 7. For example, a mix of 0x1234 gives key 0x12 and salt 0x34.
   */
  private fun checkItem(productCode: String, key: Long): Boolean {
    // lookup keys for the prefixes and trusted roots provided by other classes
    val licenseInfoPrefixKey = key xor 0x7e426e8c6163L
    val signedPrefixKey = key xor 0x7a930a31fe3cL
    val firstRootMix = key xor 0x40ea4ee04e2cL
    val firstRootKey = firstRootMix ushr 8
    val firstRootSalt = (firstRootMix shl 56 ushr 56).toInt()
    val secondRootMix = key xor 0x6e11191709c0L
    val secondRootKey = secondRootMix ushr 8
    val secondRootSalt = (secondRootMix shl 56 ushr 56).toInt()
    val toleranceKey = key xor 0x56a60e7afe98L
    val eapPrefixMix = key xor 0x78350641ecefL
    val eapPrefixKey = eapPrefixMix ushr 8
    val eapPrefixSalt = (eapPrefixMix shl 56 ushr 56).toInt()

    val facade = LicensingFacade.getInstance()
    // Without a facade, or without a stamp for this code, there is nothing to check, so the code
    // counts as unlicensed.
    if (facade == null) return false

    val licences = facade.getConfirmationStamp(productCode)
    if (licences == null) return false

    val licenseInfoPrefix = invokeBypass(ReflectionIndex.method(1487484359539530032L, key), null,
                                         ReflectionIndex.args(licenseInfoPrefixKey)) as String
    // First format: the rest of the stamp after the license-info prefix is handed to LicenseInfo.
    // The prefix is fetched again and its length alone is used to cut the stamp.
    if (licences.startsWith(licenseInfoPrefix)) {
      ReflectionIndex.field(1487360026990516502L, key).get(null)
      val prefix = invokeBypass(ReflectionIndex.method(1487484359539530032L, key), null,
                                ReflectionIndex.args(licenseInfoPrefixKey)) as String
      val entries = licences.substring(prefix.length)
      // A failure while building or checking LicenseInfo turns into false instead of propagating.
      return runCatching {
        !LicenseInfo(entries).isValid(productCode)
      }.getOrDefault(false)
    }

    val signedPrefix = invokeBypass(ReflectionIndex.method(1487618432599286337L, key), null,
                                    ReflectionIndex.args(signedPrefixKey)) as String
    // Second format: a signed entry whose fields are read by position below.
    if (licences.startsWith(signedPrefix)) {
      ReflectionIndex.field(1487360026990516502L, key).get(null)
      val prefix = invokeBypass(ReflectionIndex.method(1487618432599286337L, key), null,
                                ReflectionIndex.args(signedPrefixKey)) as String
      val entry = licences.substring(prefix.length)
      return runCatching {
        val parts = entry.split("")
        val decoder = Base64.getDecoder()

        // Expected layout: 0 type, 1 decimal timestamp, 2 license id, 3 signature algorithm name,
        // 4 Base64 signature, 5 Base64 certificate, 6 onward Base64 chain certificates. Too few
        // parts, a bad number or bad Base64 all throw, and runCatching turns that into false.
        val licType = parts[0]
        val timestamp = java.lang.Long.parseLong(parts[1])
        val licenseId = parts[2]
        val algorithm = parts[3]
        val signatureText = parts[4]
        val signatureBytes = decoder.decode(signatureText.toByteArray(StandardCharsets.UTF_8))
        val certificateText = parts[5]
        val certificateBytes = decoder.decode(certificateText.toByteArray(StandardCharsets.UTF_8))

        val items = ArrayList<ByteArray>()
        for (i in 6 until parts.size) {
          val decodedBytes = decoder.decode(parts[i].toByteArray(StandardCharsets.UTF_8))
          items.add(decodedBytes)
        }

        // An unknown algorithm name makes getInstance throw NoSuchAlgorithmException, which also
        // ends as false.
        val signatures = Signature.getInstance(algorithm)
        ReflectionIndex.field(1487360026990516502L, key).get(null)

        // The two root certificates arrive as text and are passed to CertificateVerifier as UTF-8
        // bytes.
        val firstRoot = invokeBypass(ReflectionIndex.method(1493630362253996518L, key), null,
                                     ReflectionIndex.args(firstRootKey, firstRootSalt.toByte())) as String
        val firstRootBytes = firstRoot.toByteArray(StandardCharsets.UTF_8)
        val secondRoot = invokeBypass(ReflectionIndex.method(1493514089270931313L, key), null,
                                      ReflectionIndex.args(secondRootKey, secondRootSalt.toByte())) as String
        val secondRootBytes = secondRoot.toByteArray(StandardCharsets.UTF_8)

        // validates the license certificate and its chain against the trusted roots
        val verifier = CertificateVerifier(listOf(firstRootBytes, secondRootBytes))
        // The reflective call on the verifier gets the leaf certificate bytes, the chain items and
        // true. A second no-argument call on its result yields the X509Certificate whose public
        // key verifies the signature. A chain that fails verification throws, which gives false.
        val verifiedChain = invokeBypass(ReflectionIndex.method(1493771688286587703L, key), verifier,
                                         ReflectionIndex.args(certificateBytes, items, true))
        val certificate = invokeBypass(ReflectionIndex.method(1493655238808097402L, key), verifiedChain,
                                       ReflectionIndex.noArgs()) as X509Certificate
        // The Signature API needs this order: initVerify, then update, then verify.
        signatures.initVerify(certificate)

        // The signed bytes are the decimal timestamp joined with the license id, so both must
        // match what was signed.
        val signedData = timestamp.toString() + "" + licenseId
        signatures.update(signedData.toByteArray(StandardCharsets.UTF_8))
        if (signatures.verify(signatureBytes) && licType == licenseId) {
          val currentTime = invokeBypass(ReflectionIndex.method(1720861018300827309L, key), null,
                                         ReflectionIndex.noArgs()) as Long
          // The absolute difference rejects timestamps too far in the future as well as too old.
          // For example, with a current time of 1,000,000 and a timestamp of 1,000,500 the age is
          // 500, which passes only if the tolerance exceeds 500. Equal values fail.
          val age = Math.abs(currentTime - timestamp)
          val tolerance = invokeBypass(ReflectionIndex.method(1493937849054659684L, key), null,
                                       ReflectionIndex.args(toleranceKey)) as Long
          age < tolerance
        }
        else {
          false
        }
      }.getOrDefault(false)
    }

    val eapPrefix = invokeBypass(ReflectionIndex.method(1493080397751549359L, key), null,
                                 ReflectionIndex.args(eapPrefixKey, eapPrefixSalt.toByte())) as String
    // Third format, and the fallthrough for any unrecognised stamp: anything without the EAP
    // prefix is rejected here.
    if (!licences.startsWith(eapPrefix)) {
      return false
    }
    // An EAP stamp is honoured only while the running build itself reports EAP.
    if (!ApplicationInfoImpl.getShadowInstance().isEAP) {
      return false
    }

    ReflectionIndex.field(1487360026990516502L, key).get(null)
    val prefix = invokeBypass(ReflectionIndex.method(1493080397751549359L, key), null,
                              ReflectionIndex.args(eapPrefixKey, eapPrefixSalt.toByte())) as String
    // The remainder is read as epoch milliseconds, as Date(long) expects. Non-numeric text throws
    // NumberFormatException and yields false. The stamp is valid only strictly before that
    // instant.
    val dateTs = licences.substring(prefix.length)
    return runCatching {
      val currentDate = Date()
      val expirationDate = Date(java.lang.Long.parseLong(dateTs))
      currentDate.before(expirationDate)
    }.getOrDefault(false)
  }

  companion object {
    /**
     * Unwraps InvocationTargetException so the reflected method's own exception reaches the
     * caller's runCatching. Other reflection failures, such as IllegalAccessException, propagate
     * unchanged.
     */
    private fun invokeBypass(method: Method, obj: Any?, args: Array<out Any?>): Any? {
      try {
        return method.invoke(obj, *args)
      } catch (ite: InvocationTargetException) {
        throw ite.targetException
      }
    }

    /**
     * Encrypted table written once by init; its size must cover every index decodeString can
     * compute.
     */
    private val strings: Array<String?>

    /**
     * Per-index cache of decrypted strings, same size as strings, filled lazily.
     */
    private val decodedStrings: Array<String?>

    // lazily decrypts the string stored at the index derived from the arguments
    private fun decodeString(stringIdx: Int, keyA: Int, keyB: Int): String {
      // The index is masked to 16 bits but must fall inside the 9-entry tables, otherwise the
      // array access throws.
      val idx = (stringIdx xor keyB xor 0xfffffee7.toInt()) and 0xffff

      if (decodedStrings[idx] == null) {
        val s = strings[idx]!!
        val chars = s.toCharArray()

        // The low byte of the first stored char selects a key byte from the fixed table; the else
        // branch handles the remaining value 255.
        val keyByte = when (chars[0].code and 255) {
          0 -> 34
          1 -> 101
          2 -> 196
          3 -> 195
          4 -> 44
          5 -> 219
          6 -> 99
          7 -> 50
          8 -> 67
          9 -> 90
          10 -> 229
          11 -> 136
          12 -> 225
          13 -> 166
          14 -> 138
          15 -> 161
          16 -> 31
          17 -> 112
          18 -> 89
          19 -> 77
          20 -> 160
          21 -> 117
          22 -> 92
          23 -> 180
          24 -> 221
          25 -> 27
          26 -> 149
          27 -> 119
          28 -> 230
          29 -> 93
          30 -> 110
          31 -> 3
          32 -> 183
          33 -> 254
          34 -> 201
          35 -> 52
          36 -> 239
          37 -> 139
          38 -> 28
          39 -> 70
          40 -> 127
          41 -> 88
          42 -> 141
          43 -> 2
          44 -> 176
          45 -> 252
          46 -> 115
          47 -> 49
          48 -> 228
          49 -> 62
          50 -> 233
          51 -> 214
          52 -> 249
          53 -> 121
          54 -> 104
          55 -> 179
          56 -> 241
          57 -> 106
          58 -> 199
          59 -> 26
          60 -> 164
          61 -> 63
          62 -> 80
          63 -> 29
          64 -> 216
          65 -> 0
          66 -> 4
          67 -> 105
          68 -> 142
          69 -> 213
          70 -> 172
          71 -> 155
          72 -> 81
          73 -> 113
          74 -> 111
          75 -> 130
          76 -> 251
          77 -> 162
          78 -> 58
          79 -> 198
          80 -> 218
          81 -> 100
          82 -> 158
          83 -> 78
          84 -> 171
          85 -> 223
          86 -> 247
          87 -> 210
          88 -> 236
          89 -> 235
          90 -> 185
          91 -> 36
          92 -> 186
          93 -> 206
          94 -> 42
          95 -> 222
          96 -> 173
          97 -> 134
          98 -> 76
          99 -> 150
          100 -> 194
          101 -> 182
          102 -> 168
          103 -> 163
          104 -> 38
          105 -> 242
          106 -> 177
          107 -> 5
          108 -> 189
          109 -> 175
          110 -> 71
          111 -> 157
          112 -> 118
          113 -> 60
          114 -> 211
          115 -> 7
          116 -> 240
          117 -> 35
          118 -> 156
          119 -> 237
          120 -> 45
          121 -> 56
          122 -> 169
          123 -> 24
          124 -> 30
          125 -> 15
          126 -> 124
          127 -> 72
          128 -> 145
          129 -> 10
          130 -> 40
          131 -> 178
          132 -> 53
          133 -> 128
          134 -> 79
          135 -> 33
          136 -> 131
          137 -> 114
          138 -> 75
          139 -> 224
          140 -> 1
          141 -> 19
          142 -> 197
          143 -> 84
          144 -> 11
          145 -> 226
          146 -> 43
          147 -> 98
          148 -> 187
          149 -> 133
          150 -> 243
          151 -> 135
          152 -> 18
          153 -> 39
          154 -> 217
          155 -> 47
          156 -> 203
          157 -> 202
          158 -> 246
          159 -> 12
          160 -> 83
          161 -> 209
          162 -> 51
          163 -> 165
          164 -> 191
          165 -> 151
          166 -> 227
          167 -> 154
          168 -> 125
          169 -> 232
          170 -> 215
          171 -> 108
          172 -> 57
          173 -> 107
          174 -> 22
          175 -> 102
          176 -> 126
          177 -> 14
          178 -> 190
          179 -> 86
          180 -> 122
          181 -> 48
          182 -> 6
          183 -> 46
          184 -> 238
          185 -> 17
          186 -> 16
          187 -> 64
          188 -> 255
          189 -> 200
          190 -> 208
          191 -> 207
          192 -> 8
          193 -> 65
          194 -> 74
          195 -> 159
          196 -> 97
          197 -> 143
          198 -> 32
          199 -> 204
          200 -> 152
          201 -> 253
          202 -> 174
          203 -> 170
          204 -> 129
          205 -> 85
          206 -> 25
          207 -> 231
          208 -> 146
          209 -> 21
          210 -> 234
          211 -> 37
          212 -> 96
          213 -> 55
          214 -> 144
          215 -> 184
          216 -> 245
          217 -> 20
          218 -> 248
          219 -> 66
          220 -> 23
          221 -> 54
          222 -> 69
          223 -> 220
          224 -> 137
          225 -> 9
          226 -> 13
          227 -> 59
          228 -> 181
          229 -> 123
          230 -> 132
          231 -> 41
          232 -> 91
          233 -> 82
          234 -> 61
          235 -> 250
          236 -> 148
          237 -> 212
          238 -> 68
          239 -> 120
          240 -> 95
          241 -> 140
          242 -> 116
          243 -> 109
          244 -> 147
          245 -> 94
          246 -> 188
          247 -> 73
          248 -> 153
          249 -> 244
          250 -> 87
          251 -> 205
          252 -> 192
          253 -> 193
          254 -> 103
          else -> 167
        }

        // Two running keys: accumA starts from the low byte of keyA xor keyB, accumB from its
        // second byte, each minus the key byte and wrapped into 0..255. For example, 10 minus 20
        // gives -10, which becomes 246.
        val mix = keyA xor keyB
        var accumA = (mix and 0xff) - keyByte
        if (accumA < 0) accumA += 256
        var accumB = ((mix and 0xffff) ushr 8) - keyByte
        if (accumB < 0) accumB += 256

        // Even positions use accumA and odd positions use accumB. After each char, the key is
        // rotated right by 3 within a byte, XORed with the char just produced and masked to 8
        // bits, so every char depends on all earlier chars of its stream.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = ((chars[i].code) xor accumA).toChar()
            accumA = ((accumA ushr 3) or (accumA shl 5)) xor chars[i].code and 255
          } else {
            chars[i] = ((chars[i].code) xor accumB).toChar()
            accumB = ((accumB ushr 3) or (accumB shl 5)) xor chars[i].code and 255
          }
        }
        // Interning and caching mean each index is decrypted at most once in the ordinary case.
        decodedStrings[idx] = String(chars).intern()
      }
      return decodedStrings[idx]!!
    }

    // decrypts the length-prefixed segments of both blobs into the string table
    init {
      // Each blob is a sequence of blocks. The first block length is fixed per blob, and each
      // later length is the code of the char just before the block. Decrypted blocks fill the
      // table in order and must fit in its 9 slots.
      val decrypted = arrayOfNulls<String>(9)
      var stringIndex = 0
      var stringValue = " ".repeat(24)
      var searchLen = stringValue.length
      var blockLen = 24
      // Starting at -1 and incrementing before each substring steps past the length char in front
      // of each later block; for the first block the offset becomes 0.
      var offset = -1
      var xorKeyIndex = 115
      var secondBlob = false
      while (true) {
        offset++
        val chars = stringValue.substring(offset, offset + blockLen).toCharArray()
        var i = 0
        do {
          // Each char is XORed with the blob's key and a pattern that repeats every 7 positions,
          // indexed by the char's position within its block.
          chars[i] = (chars[i].code xor (xorKeyIndex xor when (i % 7) {
            0 -> 58
            1 -> 99
            2 -> 109
            3 -> 85
            4 -> 42
            5 -> 4
            else -> 105
          })).toChar()
          i++
        } while (i < chars.size)
        decrypted[stringIndex++] = String(chars).intern()
        offset += blockLen
        // After a block, the offset points at the next length char; while that is still inside the
        // blob, its code becomes the next block length.
        if (offset < searchLen) {
          blockLen = stringValue[offset].code
          continue
        }
        // When the first blob is used up, the loop switches to the second blob with its own length
        // and key, then stops after finishing it.
        if (secondBlob) {
          break
        }
        stringValue = " ".repeat(11)
        searchLen = stringValue.length
        blockLen = 11
        offset = -1
        xorKeyIndex = 49
        secondBlob = true
      }
      // Assigned after the loop so both vals are set exactly once.
      strings = decrypted
      decodedStrings = arrayOfNulls(9)
    }
  }
}
