/*
 * Handles a command-line request that opens a project on an already running host for direct
 * connection, without a lobby. It parses options, requires at least one non-default open project,
 * switches the host manager into direct mode, opens the target project, then builds, logs and
 * prints a direct link, an HTTP URL and a gateway URL and writes a JSON status file. Literal text
 * comes from an encoded table that the companion unpacks at class load. decodeString turns a slot
 * of that table into text on first use and caches it. The status directory path comes from a call
 * site bootstrapped through SystemPropertyLinker, and the handle and call site are each resolved
 * once and kept in Linkage cells.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.io.createFile
import com.intellij.util.io.write
import com.jetbrains.rd.ide.model.SystemPropertyLinker
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.x.ProjectLinks
import kotlin.io.FileAlreadyExistsException
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Starter registered under the command name; all command-line work happens in
 * processExternalCommandLineAsync, and the helpers below it only supply host, user and status-path
 * values.
 */
class UnattendedHostNoLobbyStarter : UnattendedHostStarterBase() {
  /**
   * Initializers run in declaration order, and that order is needed: unpackStrings reads
   * chunkKeys, decodedStrings is sized from encodedStrings, and cliPrefix and commandName call
   * decodeString, which needs both arrays. Moving either of those two fields above the tables
   * would make them read uninitialized (null) arrays.
   */
  companion object {
    // Per-string key offsets, selected by the first character of an encoded string
    private val byteKeys = intArrayOf(
      129, 172, 196, 13, 197, 125, 250, 114, 118, 84,
      49, 229, 127, 23, 131, 186, 0, 226, 81, 53,
      212, 157, 187, 128, 211, 208, 150, 223, 201, 55,
      16, 43, 134, 98, 77, 138, 159, 198, 177, 253,
      21, 170, 215, 173, 167, 85, 4, 101, 64, 132,
      36, 185, 236, 204, 217, 72, 91, 94, 241, 158,
      239, 169, 145, 25, 6, 30, 54, 227, 191, 148,
      76, 86, 235, 9, 234, 136, 240, 74, 10, 232,
      87, 5, 205, 103, 147, 92, 181, 39, 228, 102,
      62, 17, 210, 14, 31, 88, 59, 220, 178, 216,
      171, 218, 214, 184, 163, 20, 1, 8, 33, 97,
      247, 79, 120, 161, 203, 242, 155, 248, 176, 192,
      99, 78, 56, 230, 126, 11, 182, 47, 121, 165,
      168, 189, 57, 109, 3, 154, 68, 19, 146, 15,
      108, 206, 153, 90, 116, 151, 38, 122, 222, 40,
      61, 96, 100, 246, 166, 207, 143, 69, 63, 105,
      51, 32, 160, 52, 209, 35, 123, 221, 243, 18,
      80, 200, 73, 106, 183, 194, 249, 45, 115, 133,
      124, 224, 70, 144, 225, 219, 174, 199, 135, 188,
      34, 190, 231, 193, 252, 202, 41, 2, 237, 22,
      156, 46, 213, 164, 141, 110, 12, 95, 111, 50,
      162, 254, 152, 233, 29, 44, 7, 83, 238, 245,
      104, 179, 117, 107, 37, 28, 180, 130, 66, 137,
      251, 113, 255, 142, 175, 93, 140, 65, 42, 112,
      48, 75, 149, 195, 82, 119, 71, 58, 244, 67,
      27, 139, 60, 24, 26, 89)

    // XOR keys cycled over each chunk of the packed string table
    private val chunkKeys = intArrayOf(1, 13, 114, 29, 4, 39, 7)

    /**
     * Built once at class initialization; each slot holds one still-encoded string, and
     * decodeString addresses these slots by index.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encodedStrings; a null slot means that string has not been decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(encodedStrings.size)

    /**
     * Decoded eagerly while the companion initializes, so a bad table fails class loading rather
     * than a later call.
     */
    @JvmField
    val cliPrefix: String = decodeString(-518295804, -518320224, 103049668649919L.toInt())
    @JvmField
    val commandName: String = decodeString(-518295803, -518301405, 103049668649919L.toInt())

    /**
     * Built once and shared by parsing and by every help output of this starter.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    // The table is stored as two packed segments of length-prefixed chunks
    private fun unpackStrings(): Array<String?> {
      // Capacity is fixed at 52 slots, filled in order across both segments; a 53rd chunk would
      // throw ArrayIndexOutOfBoundsException.
      val strings = arrayOfNulls<String>(52)
      var count = 0
      val segments = arrayOf("bø\u0099Ó\u0094TË.«Jîö\u000bÏ\u0000\u0000%L`\u0000\u0095\u0080\u001d\u0095É\u009e¥&\u001d¤\u0009\u009e\u008dbÇ-f¬öÙj¬°Ói¾®\\L\u00adS\u000b\u0096\u000b\u0004UÍ\u0091Ü49I'\u0003 ^\u0081\u0004Z1.Z0úd\u0096\u0003!Ö\u008båV\u007f¹b»\u001cwÜÉá\u0083\u0092¾\u0008\u0082Z_I\u008c Z[Í\u0012æ\u0086s´\u000bLS\u001d4ð\u000f\u0087j_¼\u0098'¨hCa¶æ\u0081\u0084¡Wü×\u0011<\u0093µ\u0013Ñeè\u0000\u0000\u0000<~f\u0006üUøËÑwåfq8 Qß\u0009qì\u008eÇa¯\u0004dWI\u0095\u0011s\u008f÷b_¡KcQò¢q·\u0096-ñ/óE\$\u0002\u0097?´ì-Ç@ýÁq\u0000\u0000\u0008E\u000cïmÂ®³¦", "or\u008b°ßpöIëä¤Y\u0010h\u0010\u0009\u008eó)¿Â\u0002+ÊFvÃ\u0012\u0018hÑi\u000dË\\{¿Ê\u0017Íz\u0082é\u00089Ñ\u0093%¾TÏ\u000a\u0018å®H¬7ÆO\u0081\u001d´\u0086j\u001dU\u0082°átV®ªÐ\u0008V/\u0014?òjh\u001f·¡\u000bÂ\u0018«]\u0087c \u0010û\u001bUm\u0091.Òr%\u0013W\u0097-e\u009b#\u00834»×<\u0090T Dx¼ b\u0012\u0000\u0000\u000ce\u0092X\"5/\u0008®\u000bT0\u009b\u000c\u0004ÍtÉ°R¸\u0001\u001d¡ò%\u0012Y\u0095Âk\u009dìêy\u0013\u0096Ù§ë\u0009\u008c\u0015è\u000e\u0007Ë@\u000dÀ\u0010ü\u0095\u000bZxàÌ¡AmÑüb\u0096\u0000\u000ba@ßÑ\u001f¿¼\u0089\u000e\u000a\u0007\u000eQAÞQåy\u0015vVJïµ*ç\u000b\u0019\u0002÷áÙ\u001dbZ\u001d\u0013ª\u0012À¢rT\u0014ýÝ\u0011g¼\u008b(â;\u0097Éó+\u001c\u0012\u00108hdJä±Ú~\u008fc\u00adq%Â\u00ad\u0004'\u0014\u0002¢/Ã-å\u000f\u0089\u0009\u0009§^´õÕ.Ä\\\u0013 ¦Kª\u0016ö1\u007fùÉ\u0006\u0016å_téÁ*h\u001d\u0013>-¹Ú\u0094¨3Ê@`')}ö:ö'q\u008f'¯¸\u008eÄt\u0001¢ß\u0000\u0000\u001f\u0093µgÑ\u0018¹4Â\u0007ÕP&§\u0080þà&ºæ;\u0085×ï©;\u00975%ñûz\u0000\u0008}[\u001bt·~ôO\u001dM=\u0019\u0091ÓnxMLüí\u0091\u0008»:ô§gÞxÖ88j±)K¯ö\u0019\u0091^-¨\u008c\u0004©ÙI±è\u001eã£@n\u001e®\u0085\u0087\u0001ËÑ\u0097Å\u001dRÖúì¯Á÷¸½OÝQ\u008fòP\u0082S>½}âE\u008eðC\u00adáR\u0082\u001d\u0003\u0007ÿ!\u0099ò¡c\u009d\u000f\u0002yË\u0097\u00961<\u0087\u0012x\u0013ãkÌ[i7/f\u0009Û\u00858|½½-×-\u0008W\u0092^M\u0002Eê±\u001cÚ5=X\u0009m,ï¬\u0082Õ`öUUõ½bíBè¢Ï\u000ck2ä»\u0019\u009d|¬ì¼\u008c¯È\u0089\u0093ðZà+ \u007f\u0012\u008c\u0004Ã1C×\u0086\u0005\u001dÁµ\u0088\u0080üP5\u00131üL'½<\u0016[\u009b\u0005¤\u001aÁ©êmÏ\u001ep\$°\u001dí:\"\u0086\"\u0006ÖýsÜß\u0003pØáØÒºÏß¨\u0017\u001cRµ§ö^Ç\u0004=¤ØÔ\u000b5\u001d6*«µ¶aOû0\u000em\u001c\u008b¼%J\u000e\u001eà¿t»«\u0095")
      // Lengths of the first chunk of each segment; each later chunk length is the character code
      // stored just before that chunk.
      val firstLengths = charArrayOf('\u000e', '+')
      val segmentKeys = intArrayOf(73, 53)
      for (segment in segments.indices) {
        val packed = segments[segment]
        // For segment 0 the first length is 14, so characters 0 to 13 form slot 0. The character
        // at offset 14 then gives the next length, and reading resumes at offset 15.
        var chunkLength = firstLengths[segment].code
        var offset = 0
        while (true) {
          val chars = packed.substring(offset, offset + chunkLength).toCharArray()
          for (index in chars.indices) {
            // Each character is XORed with segmentKeys[segment] xor chunkKeys[index % 7], and
            // index restarts at 0 for every chunk. For segment 0, index 2 that key is 73 xor 114 =
            // 59.
            chars[index] = (chars[index].code xor (segmentKeys[segment] xor chunkKeys[index % chunkKeys.size])).toChar()
          }
          strings[count++] = String(chars).intern()
          offset += chunkLength
          // The loop stops only when the offset reaches or passes the segment end, so a length
          // character is never read past the end.
          if (offset >= packed.length) break
          chunkLength = packed[offset].code
          offset++
        }
      }
      return strings
    }

    /**
     * Maps id xor key xor a fixed mask to a 16-bit slot, returns the cached text if present, and
     * otherwise decodes the slot's characters with two running byte keys.
     */
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      val slot = (id xor key xor 0xffff8c89.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      // The slot must have been filled by unpackStrings; a null or out-of-range slot throws here.
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded character selects the offset subtracted from both
      // starting keys.
      val shift = byteKeys[chars[0].code and 0xff]
      val mixed = seed xor key
      // The starting keys are the low and second bytes of seed xor key minus that offset, wrapped
      // into 0..255. For example, a low byte of 10 with offset 30 gives -20, which becomes 236.
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      // Even and odd positions use separate keys. After each character, its key is rotated right
      // by 3 within 8 bits and XORed with the decoded character. Every output therefore depends on
      // earlier ones, and decoding must always start at index 0.
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor even).toChar()
          even = (((even ushr 3) or (even shl 5)) xor chars[index].code) and 0xff
        } else {
          chars[index] = (chars[index].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[index].code) and 0xff
        }
      }
      // Stored only after a full decode, so a cached entry is always complete.
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }

  override fun getCommandName(): String = decodeString(1829212920 + 7168, 1829212920 - 4491, 101668636598897L.toInt())

  /**
   * Returns completed futures: exit code 2 when no real project is open, 1 when opening the target
   * fails, and OK otherwise. Parse errors and one option end with the base class help output
   * instead.
   */
  override fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult> {
    // Only the low 32 bits are used as the shared decodeString key; the full long is also passed
    // to invokeLinkedString.
    val key = 134208310345939L
    val stringKey = key.toInt()
    val cliResult = try {
      DefaultParser().parse(cliOptions, args.toTypedArray())
    } catch (ex: ParseException) {
      return printHelpAndExitWithError(decodeString(827707050 - 16977, -827707050 - 8080, stringKey), cliOptions)
    }

    if (cliResult.hasOption(decodeString(827707050 - 16972, -827707050 - 3543, stringKey))) {
      return printHelpAndExitWithError(decodeString(827707050 - 16971, -827707050 - 11853, stringKey), cliOptions)
    }

    logger.info(decodeString(827707050 - 16974, -827707050 - -10527, stringKey))
    val openProjects = ProjectManager.getInstance().openProjects

    // The default project never counts, so at least one real open project is required before
    // anything changes.
    val realProjects = openProjects.filter { !it.isDefault }
    if (realProjects.isEmpty()) {
      val message = decodeString(827707050 - 16986, -827707050 - 2748, stringKey)
      logger.warn(message)
      return CompletableFuture.completedFuture(CliResult(2, message))
    }

    // Direct mode is set only after the project check passes, so a refused request leaves the
    // manager's mode untouched.
    UnattendedHostManager.instance.setDirectMode()

    // Both values are null when their option is absent. A non-numeric port makes toInt throw
    // NumberFormatException, and getByName may resolve a host name.
    val portFromLink = cliResult.getOptionValue('p')?.toInt()
    val listenAddressFromLink = cliResult.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // Non-fatal problems are collected here and shown by prettyPrintLinks along with the links
    // rather than aborting.
    val errors = mutableListOf<String>()
    val (hostToConnect, hostError) = getSshLinkHost(cliResult)
    if (hostError != null) errors += hostError
    val (userToConnect, userError) = getSshLinkUser(cliResult)
    if (userError != null) errors += userError

    var port = cliResult.getOptionValue(decodeString(827707050 - 16979, -827707050 - -8432, stringKey))?.toInt()

    // A missing port falls back to 22, and the warning is also recorded as an error for the
    // printed output.
    if (port == null) {
      port = 22
      val message = decodeString(827707050 - 16982, -827707050 - -1439, stringKey)
      logger.warn(message)
      errors.add(message)
    } else {
      port = cliResult.getOptionValue(decodeString(827707050 - 16981, 827707050 - 7524, stringKey))?.toInt()!!
    }

    // Exactly two positional arguments are required, and the second is the project path. Either
    // check throws IllegalStateException instead of returning a result.
    check(cliResult.args.size >= 2) { decodeString(827707050 - 16992, -827707050 - 6902, stringKey) }
    check(cliResult.args.size <= 2) { decodeString(827707050 - 16991, 827707050 + 8063, stringKey) }
    val targetProjectPath = cliResult.args[1]
    val linkDetails = try {
      UnattendedHostManager.openProjectAndGetDirectAddress(targetProjectPath, listenAddressFromLink, portFromLink)
    } catch (throwable: Throwable) {
      logger.error(throwable)
      return CompletableFuture.completedFuture(CliResult(1, throwable.message))
    }

    val currentPid = ProcessHandle.current().pid()
    println(decodeString(827707050 - 16988, 827707050 + 3883, stringKey) + currentPid)

    logger.info(decodeString(827707050 - 16987, 827707050 - 1847, stringKey) + currentPid)
    logger.info(decodeString(827707050 - 16990, -827707050 - 3593, stringKey) + linkDetails.address.second)
    // The value is logged as a fixed mask, not as real data.
    logger.info(decodeString(827707050 - 16989, -827707050 - -16257, stringKey) + "***")

    // Throws NullPointerException if the opened project has no direct link.
    val link = linkDetails.project.remoteDevDirectLink()!!
    logger.info(decodeString(827707050 - 17000, -827707050 - 2702, stringKey) + link)
    val unattendedHostPath = PathManager.getHomePath()
    logger.info(decodeString(827707050 - 17002, -827707050 - -16980, stringKey) + unattendedHostPath)
    logger.info(decodeString(827707050 - 17001, 827707050 + 5938, stringKey) + targetProjectPath)
    // Both URLs are created from the same parameter set, so they describe the same host, port,
    // user, host path and project path.
    val details = SshLinkConnectionDetails(
      unattendedHostPath,
      targetProjectPath,
      hostToConnect,
      port,
      userToConnect)
    val httpUrl = RemoteDevProtocolUtil.createHttpUrl(details.toParams())
    logger.info(decodeString(827707050 - 16996, 827707050 - 2881, stringKey) + httpUrl)
    val connectionLink = RemoteDevProtocolUtil.createGatewayUrl(details.toParams())
    logger.info(decodeString(827707050 - 16995, -827707050 - -5251, stringKey) + connectionLink)
    // Stores both URLs on the project so later lookups of its links see the same values that were
    // printed.
    ProjectLinks.forProject(linkDetails.project).setLinks(httpUrl, connectionLink)

    prettyPrintLinks(link, httpUrl, connectionLink, errors)
    // Status writing is best effort: any failure below is logged as a warning, and the result
    // stays OK.
    try {
      val unattendedHostStatus = UnattendedStatusUtil.getStatus(arrayOf(linkDetails.project))
      val unattendedHostPerProjectStatus = unattendedHostStatus.projects?.firstOrNull()
      // Only the first project's entry is stamped with the current time in milliseconds, and this
      // happens before serialization so the JSON carries it.
      unattendedHostPerProjectStatus?.dateLastOpened = System.currentTimeMillis()

      // An empty project list throws IllegalArgumentException, which the surrounding catch turns
      // into a warning.
      require(unattendedHostStatus.projects!!.isNotEmpty()) { decodeString(827707050 - 16998, 827707050 + 9030, stringKey) }
      val statusDirectory = Paths.get(invokeLinkedString(decodeString(827707050 - 16997, 827707050 - 14728, stringKey), 234171610628501625L, key))
      // the current status is written into both status directories under the process id
      val oldStylePathStatusFile = statusDirectory.resolve(decodeString(827707050 - 16944, 827707050 - 3533, stringKey)).resolve(currentPid.toString())
      val workspaceStatusFile = statusDirectory.resolve(decodeString(827707050 - 16943, -827707050 - -16511, stringKey)).resolve(currentPid.toString())
      for (file in listOf(oldStylePathStatusFile, workspaceStatusFile)) {
        // An already existing file is tolerated under both the NIO and the Kotlin exception type,
        // then the JSON is written to it.
        try { file.createFile() } catch (ex: java.nio.file.FileAlreadyExistsException) { } catch (ex: FileAlreadyExistsException) { }
        file.write(unattendedHostStatus.toJson())
      }
      // When the project lifetime ends, only the old-style file is passed to
      // deleteAuxiliaryStatusDirectory.
      linkDetails.project.lifetime.onTerminationIfAlive {
        deleteAuxiliaryStatusDirectory(oldStylePathStatusFile)
      }
    } catch (e: Throwable) {
      logger.warn(decodeString(827707050 - 16940, 827707050 + 3444, stringKey), e)
    }

    return CompletableFuture.completedFuture(CliResult.OK)
  }

  /**
   * An explicit option wins and reports no error. Otherwise the detected address is used, and even
   * a successful detection returns a warning so it shows among the printed errors. If detection
   * throws, a decoded default host is used.
   */
  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val stringKey = 134513444083664L.toInt()
    cliResult.getOptionValue(decodeString(636672895, -636662125, stringKey))?.let { return OptionWithError(it) }

    var hostToConnect: String? = null
    var error: String? = null
    try {
      hostToConnect = getSshHostAddress()
      val message = decodeString(636672894, 636679080, stringKey) + hostToConnect + decodeString(636672881, -636666244, stringKey)
      error = message
      logger.warn(message)
    } catch (e: IllegalStateException) {
      logger.warn(decodeString(636672880, 636667099, stringKey) + e.message)
    } catch (e: Throwable) {
      logger.error(decodeString(636672883, 636669804, stringKey), e)
    }
    if (hostToConnect == null) {
      hostToConnect = decodeString(636672882, -636676829, stringKey)
    }
    return OptionWithError(hostToConnect, error)
  }

  /**
   * Same shape as getSshLinkHost: option first, then the detected user name with a warning, then a
   * decoded default when detection fails.
   */
  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val stringKey = 106236510943588L.toInt()
    cliResult.getOptionValue(decodeString(-494881343, -494892916, stringKey))?.let { return OptionWithError(it) }

    var error: String? = null
    var userName: String? = null
    try {
      userName = getUserName()
      val message = decodeString(-494881344, -494881362, stringKey) + userName + decodeString(-494881341, 494882803, stringKey)
      error = message
      logger.warn(message)
    } catch (e: IllegalStateException) {
      logger.warn(decodeString(-494881342, 494890105, stringKey) + e.message)
    } catch (e: Throwable) {
      logger.error(decodeString(-494881315, -494863991, stringKey), e)
    }
    if (userName == null) {
      userName = decodeString(-494881316, 494893748, stringKey)
    }
    return OptionWithError(userName, error)
  }

  // Resolved once through the bootstrap method of the model class and cached
  private fun invokeLinkedString(argument: Any?, first: Long, second: Long): String {
    var linked = Linkage.cells.get(1)
    if (linked == null) {
      linked = try {
        Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(1, null, error)
      }
    }
    // invokeExact needs the exact site type, which holds because the parameters are declared Any?,
    // Long and Long and the result is cast to String.
    return (linked.get() as CallSite).target.invokeExact(argument, first, second) as String
  }

  /**
   * Cell 0 caches the static bootstrap method of SystemPropertyLinker. Reflective lookup failures
   * are converted to the matching LinkageError before being stored.
   */
  private fun bootstrapHandle(): MethodHandle {
    var linked = Linkage.cells.get(0)
    if (linked == null) {
      linked = try {
        Linkage.keep(0, MethodHandles.lookup().findStatic(SystemPropertyLinker::class.java, "bootstrap", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
        Linkage.keep(0, null, Linkage.failure(error))
      } catch (error: LinkageError) {
        Linkage.keep(0, null, error)
      }
    }
    return linked.get() as MethodHandle
  }

  private fun bootstrapType(): MethodType =
    MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)

  private fun stringSiteType(): MethodType =
    MethodType.methodType(String::class.java, Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)

  /**
   * Holds either a resolved value or the error from resolving it; get rethrows the stored error
   * every time.
   */
  private class Linkage(val value: Any?, val error: LinkageError?) {
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      /**
       * Cell 0 holds the bootstrap handle, and cell 1 holds the string call site.
       */
      val cells = AtomicReferenceArray<Linkage>(2)

      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
        // compareAndSet lets only the first stored result win; a thread that loses the race
        // returns the winner's entry instead of its own.
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)
      }

      /**
       * The arguments are lookup, name and type, so arguments[2] is the expected MethodType. The
       * result must be a CallSite whose target type matches it exactly. Errors pass through
       * unchanged, and any other throwable is wrapped in BootstrapMethodError.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
          return made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise, access, method and field lookup
       * failures map to their matching Error types, and anything else becomes
       * IncompatibleClassChangeError.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        if (cause is LinkageError) {
          return cause
        }
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) {
          error = IllegalAccessError(thrown.message)
        }
        if (thrown is NoSuchMethodException) {
          error = NoSuchMethodError(thrown.message)
        }
        if (thrown is NoSuchFieldException) {
          error = NoSuchFieldError(thrown.message)
        }
        // The original cause, or the exception itself when there is none, stays attached for
        // diagnosis.
        error.initCause(cause ?: thrown)
        return error
      }
    }
  }
}
