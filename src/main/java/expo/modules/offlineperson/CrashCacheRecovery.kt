package expo.modules.offlineperson

import java.io.File
import kotlin.concurrent.thread

/**
 * Removes what an earlier run left half-made, recognised by the names the modules write. The
 * leftovers are listed when start is called, so files that a job writes afterwards are never
 * touched; only the deleting runs on its own thread.
 */
internal object CrashCacheRecovery {
    fun start(cache: File, files: File, printActive: Boolean) {
        val leftovers = cache.listFiles().orEmpty().filter { file ->
            val name = file.name
            (name.startsWith("photosetu-mask-") && name.endsWith(".bin")) ||
                (name.startsWith("photosetu-background-") && name.endsWith(".png")) ||
                // A running print job still reads its lease.
                (!printActive && name.startsWith("photosetu-print-"))
        } + listOf(File(cache, "photosetu-exports"), File(cache, "photosetu-enhance-handoff")).flatMap { it.listFiles().orEmpty().toList() } +
            // Committed jobs stay; only folders that commitFinalJob never renamed go.
            File(files, "photosetu-final-jobs-v1").listFiles().orEmpty().filter { it.isDirectory && it.name.startsWith("pending-") }
        if (leftovers.isNotEmpty()) thread(name = "cache-recovery") { leftovers.forEach { it.deleteRecursively() } }
    }
}
