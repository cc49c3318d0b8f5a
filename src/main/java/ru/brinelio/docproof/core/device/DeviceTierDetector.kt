package ru.brinelio.docproof.core.device

import android.app.ActivityManager
import android.content.Context
import android.os.StatFs

/**
 * Classifies the current device into a [DeviceTier] based on total RAM and free storage.
 *
 *   Tier A: 11 GB RAM + 20 GB free space
 *   Tier B: 7 GB RAM  + 10 GB free space
 *   Tier C: 5.5 GB RAM + 8 GB free space
 *   Unsupported: anything below Tier C
 */
object DeviceTierDetector {

    fun detect(context: Context): DeviceTier {
        val memInfo = ActivityManager.MemoryInfo()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getMemoryInfo(memInfo)

        // Sizes are in binary units (1024^3 bytes), so thresholds compare against GiB.
        val totalRamGb = memInfo.totalMem / (1024.0 * 1024 * 1024)

        // Free space is measured on the volume that holds filesDir.
        val stat = StatFs(context.filesDir.path)
        val freeStorageGb = stat.availableBytes / (1024.0 * 1024 * 1024)

        // Checks run from the highest tier down, and each tier needs both RAM and storage. A
        // device with 12 GB RAM but 15 GB free gets B.
        return when {
            totalRamGb >= 11.0 && freeStorageGb >= 20.0 -> DeviceTier.A
            totalRamGb >= 7.0  && freeStorageGb >= 10.0 -> DeviceTier.B
            totalRamGb >= 5.5  && freeStorageGb >= 8.0  -> DeviceTier.C
            else                                         -> DeviceTier.UNSUPPORTED
        }
    }
}
