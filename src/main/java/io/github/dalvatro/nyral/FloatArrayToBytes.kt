/*
 * Converts embedding vectors to and from the BLOB stored in memory.embedding: four bytes per
 * float, little-endian. An empty vector (no embedding model configured) is an empty blob, and a
 * blob whose length is not a multiple of four drops its trailing bytes.
 */
package io.github.dalvatro.nyral

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 向量 → BLOB (float32, 小端)。 */
fun FloatArrayToBytes(v: FloatArray): ByteArray {
    val buf = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    buf.asFloatBuffer().put(v)
    return buf.array()
}

/** BLOB → 向量；null 或空 BLOB 得到空数组。 */
fun BytesToFloatArray(b: ByteArray?): FloatArray {
    if (b == null || b.size < 4) return FloatArray(0)
    val out = FloatArray(b.size / 4)
    ByteBuffer.wrap(b, 0, out.size * 4).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(out)
    return out
}
