/*
 * Streams export data to an OutputStream while reporting progress to a DriftExportJob and checking
 * it for cancellation between chunks. copy moves a known byte count, json writes string pieces as
 * UTF-8 under a size cap, and backup drives a stepwise page copy and then always calls finish.
 */
package expo.modules.sqlite

import java.io.InputStream
import java.io.OutputStream

internal object DriftExportFiles {
    const val MAX_EVIDENCE_BYTES = 9_437_184L
    interface Backup {
        fun step(pages: Int): Int
        fun remaining(): Int
        fun pageCount(): Int
        fun finish(): Int
    }

    fun copy(input: InputStream, output: OutputStream, size: Long, job: DriftExportJob) {
        val buffer = ByteArray(65_536)
        var done = 0L
        job.progress(0, size)
        while (done < size) {
            job.check()
            // A read never asks for more than the bytes still owed, so exactly size bytes are
            // written; a stream that ends early raises an error.
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), size - done).toInt())
            if (read <= 0) error("The source file changed while exporting. Try again.")
            output.write(buffer, 0, read)
            done += read
            job.progress(done, size)
        }
        job.check()
    }

    fun json(pieces: List<String>, output: OutputStream, job: DriftExportJob) {
        val total = pieces.sumOf { it.length.toLong() }; var done = 0L; var encoded = 0L
        job.progress(0, total)
        pieces.forEach { piece ->
            var offset = 0
            while (offset < piece.length) {
                job.check()
                var end = minOf(piece.length, offset + 16_384)
                // Stepping back one char keeps a surrogate pair inside one chunk so it encodes
                // correctly. Progress counts chars, while the cap counts bytes.
                if (end < piece.length && piece[end - 1].isHighSurrogate()) end -= 1
                val bytes = piece.substring(offset, end).toByteArray(); encoded += bytes.size
                // The cap is checked before writing, so the chunk that crosses it is never
                // written.
                if (encoded > MAX_EVIDENCE_BYTES) error("This recording file exceeds the 9 MiB export limit.")
                output.write(bytes)
                done += end - offset; offset = end
                job.progress(done, total)
            }
        }
        job.check()
    }

    fun backup(
        backup: Backup,
        job: DriftExportJob,
        sleep: (Long) -> Unit = Thread::sleep,
    ) {
        var result = -1
        try {
            var busy = 0
            do {
                job.check(); result = backup.step(256)
                val pages = backup.pageCount().toLong()
                // For example, 1000 pages with 744 remaining reports 256 of 1000.
                job.progress(pages - backup.remaining(), pages)
                job.check()
                when (result) {
                    101 -> break
                    // Each busy result sleeps 25 ms, and the 101st in a row fails. Any result of 0
                    // resets the count.
                    5, 6 -> { if (++busy > 100) error("Phone logs are busy. Try exporting again shortly."); sleep(25) }
                    0 -> busy = 0
                    else -> error("Phone log backup failed ($result). Check available storage.")
                }
            } while (true)
        } finally {
            // Runs after success, error or cancellation alike.
            val finish = backup.finish()
            // A finish error is not reported once the export has been cancelled.
            if (!job.cancelled.get() && finish != 0) error("Phone log backup could not finish ($finish).")
        }
    }
}
