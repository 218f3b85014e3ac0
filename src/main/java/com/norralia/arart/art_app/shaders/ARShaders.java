/*
 * Holds the GLSL source for a textured-quad program: the vertex stage projects each position by
 * one matrix and forwards the texture coordinate, and the fragment stage scales the sampled color
 * by brightness and alpha.
 */
package com.norralia.arart.art_app.shaders;

public class ARShaders {
    public static final String VERTEX_SHADER = " \n \n" +
            "attribute vec4 vertexPosition; \n" +
            "attribute vec4 vertexNormal; \n" +
            "attribute vec2 vertexTexCoord; \n" +
            "varying vec2 texCoord; \n" +
            "uniform mat4 modelViewProjectionMatrix; \n" +
            " \n" +
            "void main() \n" +
            "{ \n" +
            "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n" +
            "   texCoord = vertexTexCoord; \n" +
            "} \n";

    /**
     * Color channels are scaled by brightness*alpha and the alpha channel by alpha alone, giving
     * premultiplied-alpha output; brightness 0.5 with alpha 0.8 multiplies RGB by 0.4.
     */
    public static final String FRAGMENT_SHADER = " \n \n" +
            "precision mediump float; \n" +
            "varying vec2 texCoord; \n" +
            "uniform sampler2D texSampler2D; \n" +
            "uniform float brightness; \n" +
            "uniform float alpha; \n" +
            " \n" +
            "void main() \n" +
            "{ \n" +
            "   gl_FragColor = texture2D(texSampler2D, texCoord) * vec4(brightness*alpha, brightness*alpha, brightness*alpha, alpha); \n" +
            "} \n";
}
