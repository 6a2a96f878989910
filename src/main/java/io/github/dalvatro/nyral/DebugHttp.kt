/*
 * Response writing for the debug server: one JSON body per connection with its status line,
 * length and "Connection: close".
 */
package io.github.dalvatro.nyral

import org.json.JSONObject
import java.io.OutputStream

/** 写一个 JSON 响应; pretty 为 true 时缩进排版(便于 curl 直接看)。 */
fun DebugServer.writeJson(out: OutputStream, status: Int, json: JSONObject, pretty: Boolean) {
    val body = (if (pretty) json.toString(2) else json.toString()).toByteArray(Charsets.UTF_8)
    val reason = when (status) {
        200 -> "OK"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        else -> "Error"
    }
    val head = "HTTP/1.1 $status $reason\r\n" +
        "Content-Type: application/json; charset=utf-8\r\n" +
        "Content-Length: ${body.size}\r\n" +
        "Cache-Control: no-store\r\n" +
        "Connection: close\r\n\r\n"
    out.write(head.toByteArray(Charsets.ISO_8859_1))
    out.write(body)
    out.flush()
}
