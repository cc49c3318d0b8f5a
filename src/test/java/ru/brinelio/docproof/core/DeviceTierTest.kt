/*
 * Drives DeviceTierDetector through Robolectric shadows. The test sets total memory on the
 * ActivityManager shadow, registers free blocks for filesDir with ShadowStatFs, and then reads the
 * detected tier. The cases show that a tier needs enough of both RAM and free storage.
 */
package ru.brinelio.docproof.core

import android.app.ActivityManager
import android.os.StatFs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import ru.brinelio.docproof.app
import ru.brinelio.docproof.core.device.DeviceTier
import ru.brinelio.docproof.core.device.DeviceTierDetector

@RunWith(RobolectricTestRunner::class)
class DeviceTierTest {
    private fun tier(ramGb: Double, freeGb: Double): DeviceTier {
        val gib = 1024.0 * 1024 * 1024
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = (ramGb * gib).toLong() })
        val blocks = (freeGb * gib / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(app.filesDir, blocks, blocks, blocks)
        // This assertion confirms the shadow reports the requested free size to within 0.01 GiB,
        // so an error in converting GiB to blocks fails here and not in the tier check.
        return DeviceTierDetector.detect(app).also { assertEquals(freeGb, StatFs(app.filesDir.path).availableBytes / gib, 0.01) }
    }

    @Test
    fun tierNeedsBothRamAndFreeStorage() {
        assertEquals(DeviceTier.A, tier(12.0, 25.0))
        // With the same 12 GB of RAM, dropping free storage from 25 to 15 lowers the tier from A
        // to B.
        assertEquals(DeviceTier.B, tier(12.0, 15.0))
        assertEquals(DeviceTier.C, tier(6.0, 30.0))
        assertEquals(DeviceTier.UNSUPPORTED, tier(5.0, 100.0))
        // Plenty of RAM with only 7 GB free is still UNSUPPORTED, so storage alone can rule a
        // device out.
        assertEquals(DeviceTier.UNSUPPORTED, tier(16.0, 7.0))
        // In declaration order, the context limit halves at each step from 4096 down to 512.
        assertEquals(listOf(4096, 2048, 1024, 512), DeviceTier.values().map { it.maxContextTokens() })
    }
}
