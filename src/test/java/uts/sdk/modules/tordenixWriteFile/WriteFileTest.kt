/*
 * Tests the single-file writer exposed to JavaScript, using real files in a temporary folder. Init
 * opens a path, each write appends a list of numbers as bytes, and close ends the file. The writer
 * is module-level state, so closeFile runs after every test to stop one test's open file from
 * causing the next test's init to be ignored.
 */
package uts.sdk.modules.tordenixWriteFile

import io.dcloud.uts.RecordingCallback
import io.dcloud.uts.utsArrayOf
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/**
 * No runner is set, so these tests run on the plain JVM.
 */
class WriteFileTest {
    /**
     * TemporaryFolder makes a fresh folder before each test and deletes it afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * This also runs after tests that already closed, so a second close must do no harm.
     */
    @After
    fun closeFile() = onCloseWriteByJs()

    @Test
    fun writesEachByteRunInOrderAndCloses() {
        // The folder sub does not exist yet, so init has to create missing parent folders.
        val file = File(folder.root, "sub/out.bin")
        val opened = RecordingCallback()
        val written = RecordingCallback()
        initWriteFileByJs(InitOptionJSONObject(file.path, opened))
        onWriteToFileByJs(WriteOptionJSONObject(utsArrayOf<Number>(1, 2, 255), written))
        // Each number keeps only its low 8 bits: 255 becomes -1 as a signed byte and 256 becomes
        // 0, so the file reads 1, 2, -1, 0, 7.
        onWriteToFileByJs(WriteOptionJSONObject(utsArrayOf<Number>(256, 7), written))
        onCloseWriteByJs()

        assertEquals(1, opened.calls.size)
        // written is called once per write call, not once per byte.
        assertEquals(2, written.calls.size)
        assertArrayEquals(byteArrayOf(1, 2, -1, 0, 7), file.readBytes())
    }

    @Test
    fun writeBeforeInitReportsNotInitialised() {
        val error = RecordingCallback()
        // Only errorCallback is given here, and its message must match the fixed string exactly.
        onWriteToFileByJs(WriteOptionJSONObject(utsArrayOf<Number>(1), errorCallback = error))
        assertEquals("未初始化", error.last)
    }

    @Test
    fun secondInitWhileOpenIsIgnored() {
        val first = File(folder.root, "first.bin")
        val second = File(folder.root, "second.bin")
        val opened = RecordingCallback()
        initWriteFileByJs(InitOptionJSONObject(first.path, opened))
        // This init is ignored while the first file is open: its callback is not called and
        // second.bin is never created.
        initWriteFileByJs(InitOptionJSONObject(second.path, opened))
        // No callback is given here, and the byte still goes to first.bin.
        onWriteToFileByJs(WriteOptionJSONObject(utsArrayOf<Number>(9)))
        onCloseWriteByJs()

        assertEquals(1, opened.calls.size)
        assertArrayEquals(byteArrayOf(9), first.readBytes())
        assertEquals(false, second.exists())
    }
}
