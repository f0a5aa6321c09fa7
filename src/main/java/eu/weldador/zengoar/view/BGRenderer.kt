/*
 * Draws a camera frame behind everything else with OpenGL ES 2. Construction compiles and links
 * the shader pair, caches where its inputs live and creates one texture; upload and render then
 * share that texture, so a frame shows only after an upload has filled it. dispose frees the
 * texture and the program, and neither upload nor render may follow it.
 */
package eu.weldador.zengoar.view

import android.opengl.GLES20

import cn.easyar.Matrix44F
import cn.easyar.PixelFormat

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Draws the camera image as the background: the frame is uploaded into a texture and drawn on a
 * full-screen quad through the image projection. Needs the GL context it was created in.
 */
class BGRenderer {
    private val program: Int
    private val texture: Int
    /**
     * Read once after linking; GL gives -1 for a name the linked program does not use.
     */
    private val positionLocation: Int
    private val texCoordLocation: Int
    private val projectionLocation: Int
    /**
     * 16 floats of 4 bytes make a 64-byte direct buffer in native order, as GL needs for
     * client-side vertex arrays; render sets its position before each read.
     */
    private val quad = ByteBuffer.allocateDirect(QUAD.size * 4).order(ByteOrder.nativeOrder())
        .asFloatBuffer().put(QUAD)

    init {
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        // Attribute and uniform locations can be read only after the link.
        GLES20.glLinkProgram(program)
        positionLocation = GLES20.glGetAttribLocation(program, "position")
        texCoordLocation = GLES20.glGetAttribLocation(program, "texCoord")
        projectionLocation = GLES20.glGetUniformLocation(program, "projection")

        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        texture = textures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // Without mipmaps the default minifying filter would leave the texture incomplete, and
        // GLES 2 accepts non-power-of-two sizes only with clamp-to-edge wrapping.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * RGB and RGBA images are uploaded as they are; gray images, and the camera's YUV images
     * through their leading Y plane, as luminance.
     */
    fun upload(format: Int, width: Int, height: Int, buffer: ByteBuffer) {
        // Any other format takes luminance, one byte per pixel, so only the first width × height
        // bytes are read; for a 640 × 480 YUV frame that is the 307200-byte Y plane.
        val glFormat = when (format) {
            PixelFormat.RGBA8888 -> GLES20.GL_RGBA
            PixelFormat.RGB888 -> GLES20.GL_RGB
            else -> GLES20.GL_LUMINANCE
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // Rows are packed: an RGB888 row 5 pixels wide is 15 bytes, which the default alignment of
        // 4 would misread.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        // Each upload redefines the texture at the frame's size; GLES 2 needs the internal format
        // to equal the format.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glFormat, width, height, 0, glFormat,
            GLES20.GL_UNSIGNED_BYTE, buffer)
    }

    fun render(imageProjection: Matrix44F) {
        GLES20.glUseProgram(program)
        // GLES 2 accepts only false for transpose.
        GLES20.glUniformMatrix4fv(projectionLocation, 1, false, imageProjection.data, 0)
        // The sampler uniform is never set, so it keeps its default of 0, which matches texture
        // unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        quad.position(0)
        // A stride of 16 bytes is one vertex of 4 floats; the position comes from float 0 and the
        // texture coordinate from float 2, since the pointer is read from the buffer's current
        // position.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(positionLocation)
        quad.position(2)
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(texCoordLocation)
        // Four vertices of a strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Disabling the arrays keeps them from affecting other drawing in the same context.
        GLES20.glDisableVertexAttribArray(positionLocation)
        GLES20.glDisableVertexAttribArray(texCoordLocation)
    }

    fun dispose() {
        GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        GLES20.glDeleteProgram(program)
    }

    companion object {
        // x, y, u, v for a triangle strip over the whole viewport; the image's first row is at the top.
        private val QUAD = floatArrayOf(
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f
        )
        /**
         * position is fed two floats, and GL fills z with 0 and w with 1.
         */
        private const val VERTEX_SHADER = """
            attribute vec4 position;
            attribute vec2 texCoord;
            uniform mat4 projection;
            varying vec2 uv;
            void main() {
                gl_Position = projection * position;
                uv = texCoord;
            }
        """
        /**
         * A luminance texel samples as (L, L, L, 1), so a Y-plane frame draws in gray.
         */
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D texture;
            varying vec2 uv;
            void main() {
                gl_FragColor = texture2D(texture, uv);
            }
        """
    }
}
