/*
 * On project open, this optionally starts a local lobby server and publishes its URI to a file, at
 * most once per loaded class. execute checks availability and sets the shared started flag, then
 * reads three named settings through readSetting. Those names, and every log and error text, come
 * from decodeString over the companion's string table. A port starts LocalLobbyServerService
 * directly, while a URL file needs a Public lobby configuration: the old file is cleared, the
 * server URI awaited and written there. Any failure other than cancellation is logged instead of
 * thrown.
 */
package com.intellij.cwm.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.core.host.licensing.LocalLobbyServerService
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import java.lang.reflect.InvocationTargetException
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

class CodeWithMeStartupActivity : ProjectActivity {

  override suspend fun execute(project: Project) {
    // Only the low 32 bits of the fixed id survive toInt; this seed goes into every decodeString
    // call below, so it takes part in choosing each table slot.
    val seed = __debugTextUid().toInt()
    try {
      // Returning here happens before the started flag is touched, so a later project open can
      // still run the startup if availability changes.
      if (!CodeWithMeAvailabilityService.isAvailable()) return
      // getAndSet is atomic, so among concurrent project openings exactly one sees false and
      // continues; every later call returns here.
      if (started.getAndSet(true)) return
      // The factory is pushed onto the Statics stack for ILoggerFactory and is not popped anywhere
      // in this method.
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)
      // A missing setting and a non-numeric value both give null here, so a malformed port acts as
      // if no port were set.
      val port = readSetting(decodeString(1737857130 - 14460, -1737857130 - -20339, seed))?.toIntOrNull()
      val host = readSetting(decodeString(1737857130 - 14459, 1737857130 - 27357, seed))
      // A relative path is resolved against the process working directory, so later moves and
      // writes use a fixed absolute location.
      val urlFile = readSetting(decodeString(1737857130 - 14462, -1737857130 - -15737, seed))
        ?.let { Path.of(it).toAbsolutePath() }
      // a port and a URL file are mutually exclusive
      check(port == null || urlFile == null) { decodeString(1737857130 - 14461, 1737857130 - 30338, seed) }

      // The earlier check makes this branch and the URL-file branch exclusive; with no host
      // setting, a built-in default host text is used.
      if (port != null) {
        LOG.info(decodeString(1737857130 - 14464, -1737857130 - -30873, seed) + port +
                 decodeString(1737857130 - 14463, -1737857130 - -23202, seed) + host)
        LocalLobbyServerService.getInstance(project)
          .start(host ?: decodeString(1737857130 - 14466, 1737857130 - 16717, seed), port)
      }

      // With only a port configured, execution ends here after the server start.
      if (urlFile == null) return
      LOG.info(decodeString(1737857130 - 14465, -1737857130 - -16180, seed) + urlFile)
      // An existing file is moved aside to a fresh temp file in the same directory and then
      // deleted, so no stale URI remains before the new one is written. If the move or delete
      // throws, the outer catch logs it and nothing is written.
      if (urlFile.exists()) {
        LOG.info(urlFile.toString() + decodeString(1737857130 - 14468, 1737857130 - 6994, seed))
        val tempFile = Files.createTempFile(urlFile.parent, "", decodeString(1737857130 - 14467, -1737857130 - -6812, seed))
          .toAbsolutePath()
        Files.move(urlFile, tempFile, StandardCopyOption.REPLACE_EXISTING)
        LOG.info(decodeString(1737857130 - 14472, 1737857130 - 13893, seed) + urlFile +
                 decodeString(1737857130 - 14471, 1737857130 - 33020, seed) + tempFile)
        Files.delete(tempFile)
        LOG.info(decodeString(1737857130 - 14474, 1737857130 - 31828, seed) + tempFile)
      }

      // A missing service becomes a RuntimeException whose message includes the class name, its
      // class loader and the current client id.
      val settingsClass = CodeWithMeSystemSettings::class.java
      val settings = ApplicationManager.getApplication().getService(settingsClass)
        ?: throw RuntimeException(decodeString(1737857130 - 14473, 1737857130 - 37711, seed) + settingsClass.name +
                                  decodeString(1737857130 - 14444, 1737857130 - 37580, seed) + settingsClass.classLoader +
                                  decodeString(1737857130 - 14443, 1737857130 - 24547, seed) + ClientId.currentOrNull + ")")

      // first suspends until the flow emits a value other than Loading. The Loading branch is
      // still needed for an exhaustive when. Disabled and Enterprise raise IllegalStateException
      // through error, and the outer catch logs it.
      when (val configuration = settings.currentConfig.first { it != LobbyServerConfiguration.Loading }) {
        LobbyServerConfiguration.Disabled -> error(decodeString(1737857130 - 14446, -1737857130 - -27853, seed))
        is LobbyServerConfiguration.Enterprise -> error(decodeString(1737857130 - 14445, -1737857130 - -19913, seed))
        is LobbyServerConfiguration.Public -> {
          // Only an editable URL equal to the default lobby URL is replaced; any other Public URL
          // is used as it is.
          if (configuration.url.isEditable &&
              configuration.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
            LOG.error(decodeString(1737857130 - 14448, 1737857130 - 18325, seed))
            val systemSettingsClass = CodeWithMeSystemSettings::class.java
            val systemSettings = ApplicationManager.getApplication().getService(systemSettingsClass)
              ?: throw RuntimeException(decodeString(1737857130 - 14447, 1737857130 - 12874, seed) + systemSettingsClass.name +
                                        decodeString(1737857130 - 14450, 1737857130 - 36702, seed) + systemSettingsClass.classLoader +
                                        decodeString(1737857130 - 14449, -1737857130 - -30561, seed) + ClientId.currentOrNull + ")")
            // The URL constructor throws MalformedURLException on bad text, and the outer catch
            // logs it. configuration still holds the old URL, so the log line below prints the
            // value from before this set.
            systemSettings.setLobbyUrlToPropertiesComponent(URL(decodeString(1737857130 - 14452, 1737857130 - 25400, seed)))
          }
          LOG.info(decodeString(1737857130 - 14454, 1737857130 - 37970, seed) + configuration.url.serverURL)
          // This blocks the current thread for up to one minute; a TimeoutException reaches the
          // outer catch, and the URL file is then left absent.
          val uri: URI = LocalLobbyServerService.getInstance(project).getServerUri()
            .toCompletableFuture().get(1L, TimeUnit.MINUTES)
          LOG.info(decodeString(1737857130 - 14453, 1737857130 - 18395, seed) + uri +
                   decodeString(1737857130 - 14456, -1737857130 - -9988, seed) + urlFile)
          // writeText creates or truncates the file and writes the URI as UTF-8 text.
          urlFile.writeText(uri.toString())
          LOG.info(decodeString(1737857130 - 14458, 1737857130 - 30848, seed) + uri +
                   decodeString(1737857130 - 14457, 1737857130 - 14197, seed) + urlFile)
        }
        LobbyServerConfiguration.Loading -> error(decodeString(1737857130 - 14451, 1737857130 - 23724, seed))
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown so coroutine cancellation propagates instead of being reported as
      // an error below.
      throw e
    }
    catch (e: Throwable) {
      // Every other failure ends the startup here; started stays true, so this run does not retry.
      Logger.getInstance(javaClass).error(decodeString(1737857130 - 14492, -1737857130 - -38546, seed) + e.message, e)
    }
  }


  companion object {
    private fun __debugTextUid(): Long = 91987052399241L
    private fun __staticTextUid(): Long = 50266998545252L
    /**
     * Starts true and is changed only through setInitialized; execute never reads it.
     */
    private var initialized: Boolean = true
    @JvmStatic
    fun setInitialized(value: Boolean) { initialized = value }
    @JvmStatic
    fun isInitialized(): Boolean = initialized
    @JvmStatic
    fun isUninitialized(): Boolean = !initialized

    // Restores the packed string table: each block is a run of length-prefixed records
    // (the first length is given separately), every char masked with the block key.
    private fun unpackStrings(): Array<String?> {
      // There are 38 slots, the same size as decodedStrings. Block 0 holds one 43-char record
      // followed by 36 records, each prefixed by a length char of 1. Block 1 holds one 28-char
      // record, for 1 + 36 + 1 = 38 in total.
      val result = arrayOfNulls<String>(38)
      val blocks = arrayOf(" ".repeat(43) + "\u0001 ".repeat(36), " ".repeat(28))
      val firstLengths = intArrayOf(43, 28)
      val blockKeys = intArrayOf(11, 18)
      var count = 0
      for (block in blocks.indices) {
        val data = blocks[block]
        var start = 0
        // The first record's length comes from firstLengths; each later length is the char just
        // before that record, read at the bottom of the loop.
        var length = firstLengths[block]
        while (true) {
          val chars = data.substring(start, start + length).toCharArray()
          var position = 0
          do {
            // The mask cycles with period 7 over the record position and is combined with the
            // block key, so the same char decodes differently at different positions.
            val mask = when (position % 7) {
              0 -> 17
              1 -> 97
              2 -> 66
              3 -> 110
              4 -> 87
              5 -> 124
              else -> 107
            }
            chars[position] = (chars[position].code xor (blockKeys[block] xor mask)).toChar()
            position++
          } while (position < chars.size)
          result[count++] = String(chars).intern()
          start += length
          // For block 1 the first record spans all 28 chars, so start reaches the block length and
          // the loop ends after a single record.
          if (start >= data.length) break
          length = data[start].code
          start++
        }
      }
      return result
    }

    /**
     * Declaration order matters. encodedStrings and decodedStrings must be initialized before
     * EXPORTED_TEXT and the other texts below, because those call decodeString during companion
     * initialization.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings: Array<String?> = arrayOfNulls<String?>(38)

    // Decodes a table entry once and caches it.
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // The slot comes from index XOR seed XOR 0x5567, kept to 16 bits. Each call site's index and
      // seed pair must land in 0..37, or the array access throws.
      val dataIndex = (index xor seed xor 0x5567) and 0xFFFF
      // Each slot is decoded at most once per successful call and then served from the cache.
      // There is no synchronization, so two threads may both decode the same slot.
      if (decodedStrings[dataIndex] == null) {
        val chars = encodedStrings[dataIndex]!!.toCharArray()
        // The low byte of the still-encoded first char picks xx from the table; chars[0] is read
        // here before the loop below overwrites it.
        val xx = when (chars[0].code and 0xFF) {
          0 -> 88
          1 -> 100
          2 -> 230
          3 -> 176
          4 -> 217
          5 -> 156
          6 -> 166
          7 -> 190
          8 -> 120
          9 -> 126
          10 -> 175
          11 -> 145
          12 -> 35
          13 -> 51
          14 -> 77
          15 -> 214
          16 -> 125
          17 -> 71
          18 -> 209
          19 -> 14
          20 -> 61
          21 -> 157
          22 -> 177
          23 -> 204
          24 -> 6
          25 -> 124
          26 -> 29
          27 -> 87
          28 -> 205
          29 -> 93
          30 -> 226
          31 -> 46
          32 -> 251
          33 -> 104
          34 -> 155
          35 -> 233
          36 -> 9
          37 -> 147
          38 -> 94
          39 -> 201
          40 -> 123
          41 -> 186
          42 -> 180
          43 -> 11
          44 -> 154
          45 -> 63
          46 -> 109
          47 -> 235
          48 -> 1
          49 -> 254
          50 -> 95
          51 -> 86
          52 -> 229
          53 -> 48
          54 -> 54
          55 -> 53
          56 -> 40
          57 -> 187
          58 -> 89
          59 -> 67
          60 -> 228
          61 -> 4
          62 -> 66
          63 -> 199
          64 -> 170
          65 -> 20
          66 -> 218
          67 -> 243
          68 -> 221
          69 -> 169
          70 -> 121
          71 -> 13
          72 -> 171
          73 -> 122
          74 -> 84
          75 -> 203
          76 -> 16
          77 -> 15
          78 -> 2
          79 -> 225
          80 -> 189
          81 -> 197
          82 -> 82
          83 -> 140
          84 -> 160
          85 -> 75
          86 -> 143
          87 -> 196
          88 -> 10
          89 -> 168
          90 -> 153
          91 -> 22
          92 -> 98
          93 -> 239
          94 -> 30
          95 -> 118
          96 -> 81
          97 -> 65
          98 -> 192
          99 -> 127
          100 -> 49
          101 -> 60
          102 -> 133
          103 -> 161
          104 -> 59
          105 -> 38
          106 -> 144
          107 -> 91
          108 -> 139
          109 -> 62
          110 -> 39
          111 -> 151
          112 -> 27
          113 -> 55
          114 -> 97
          115 -> 64
          116 -> 136
          117 -> 244
          118 -> 202
          119 -> 90
          120 -> 113
          121 -> 56
          122 -> 220
          123 -> 42
          124 -> 216
          125 -> 135
          126 -> 149
          127 -> 116
          128 -> 25
          129 -> 211
          130 -> 146
          131 -> 78
          132 -> 37
          133 -> 207
          134 -> 194
          135 -> 85
          136 -> 50
          137 -> 222
          138 -> 132
          139 -> 31
          140 -> 185
          141 -> 162
          142 -> 105
          143 -> 114
          144 -> 119
          145 -> 70
          146 -> 68
          147 -> 19
          148 -> 3
          149 -> 198
          150 -> 130
          151 -> 138
          152 -> 253
          153 -> 252
          154 -> 193
          155 -> 41
          156 -> 255
          157 -> 33
          158 -> 167
          159 -> 36
          160 -> 69
          161 -> 165
          162 -> 47
          163 -> 111
          164 -> 141
          165 -> 159
          166 -> 247
          167 -> 92
          168 -> 117
          169 -> 7
          170 -> 45
          171 -> 112
          172 -> 195
          173 -> 134
          174 -> 137
          175 -> 184
          176 -> 191
          177 -> 148
          178 -> 74
          179 -> 178
          180 -> 179
          181 -> 164
          182 -> 79
          183 -> 102
          184 -> 173
          185 -> 152
          186 -> 163
          187 -> 172
          188 -> 231
          189 -> 107
          190 -> 206
          191 -> 24
          192 -> 128
          193 -> 200
          194 -> 223
          195 -> 238
          196 -> 227
          197 -> 108
          198 -> 57
          199 -> 181
          200 -> 80
          201 -> 249
          202 -> 18
          203 -> 245
          204 -> 8
          205 -> 26
          206 -> 21
          207 -> 17
          208 -> 129
          209 -> 174
          210 -> 224
          211 -> 213
          212 -> 73
          213 -> 210
          214 -> 76
          215 -> 131
          216 -> 110
          217 -> 58
          218 -> 142
          219 -> 215
          220 -> 240
          221 -> 115
          222 -> 242
          223 -> 99
          224 -> 106
          225 -> 72
          226 -> 32
          227 -> 158
          228 -> 52
          229 -> 96
          230 -> 237
          231 -> 188
          232 -> 236
          233 -> 246
          234 -> 83
          235 -> 0
          236 -> 212
          237 -> 182
          238 -> 183
          239 -> 234
          240 -> 103
          241 -> 248
          242 -> 250
          243 -> 219
          244 -> 23
          245 -> 44
          246 -> 150
          247 -> 43
          248 -> 28
          249 -> 232
          250 -> 101
          251 -> 5
          252 -> 241
          253 -> 34
          254 -> 208
          else -> 12
        }
        val keyBits = key xor seed
        // Subtracting xx can go negative and is wrapped into 0..255, e.g. a low byte of 10 with xx
        // 100 gives -90, then 166. sx1 does the same with the second byte of keyBits.
        var sx0 = (keyBits and 0xFF) - xx
        if (sx0 < 0) sx0 += 256
        var sx1 = ((keyBits and 0xFFFF) ushr 8) - xx
        if (sx1 < 0) sx1 += 256
        // Even positions use sx0 and odd positions use sx1. After each char, its key is rotated
        // right by 3 within 8 bits and XORed with the just-decoded char. Each key therefore
        // depends on earlier decoded chars of the same parity, so decoding must run front to back.
        for (ix in 0..chars.size - 1) {
          if (ix % 2 == 0) {
            chars[ix] = (chars[ix].code xor sx0).toChar()
            sx0 = ((sx0 ushr 3) or (sx0 shl 5) xor chars[ix].code) and 0xFF
          } else {
            chars[ix] = (chars[ix].code xor sx1).toChar()
            sx1 = ((sx1 ushr 3) or (sx1 shl 5) xor chars[ix].code) and 0xFF
          }
        }
        decodedStrings[dataIndex] = String(chars).intern()
      }
      return decodedStrings[dataIndex]!!
    }

    // Resolves the target method indirectly and calls it with the given name.
    private fun readSetting(name: String): String? {
      // The method is looked up by two numeric ids and invoked with a null receiver, so it must be
      // static. A non-String result fails the cast with ClassCastException.
      val arguments = ReflectiveCalls.arguments(name)
      val method = ReflectiveCalls.method(810722732987085938L, __debugTextUid())
      return try {
        method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        // InvocationTargetException is unwrapped so callers see the invoked method's own
        // exception, which execute's catch then logs.
        throw e.targetException
      }
    }

    @JvmField
    val EXPORTED_TEXT: String = decodeString(-1298674144, 1298663149, __staticTextUid().toInt())
    @JvmField
    val SHARED_TEXT: String = decodeString(-1298674137, 1298685611, __staticTextUid().toInt())
    private val PRIVATE_TEXT: String = decodeString(-1298674138, -1298688736, __staticTextUid().toInt())
    private val LOG = Logger.getInstance(CodeWithMeStartupActivity::class.java)

    /**
     * The flag lives in the companion, so it is shared by every project and instance, and it is
     * never reset in this class.
     */
    private val started = AtomicBoolean(false)
  }
}
