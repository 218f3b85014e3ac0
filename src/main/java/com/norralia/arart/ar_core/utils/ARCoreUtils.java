/*
 * Helpers for GLES 2.0 rendering and camera-view geometry, all static and holding no state.
 * createProgramFromShaderSrc compiles each shader through initShader and then links them, using 0
 * as the failure result at every step and logging the driver's info log. checkGLError drains the
 * GL error queue after a call. screenCoordToCameraCoord maps a pair of points between screen and
 * rotated camera-image space through single-element out arrays. getOrthoMatrix builds a
 * column-major orthographic projection. The GL calls need a current GL context on the calling
 * thread.
 */
package com.norralia.arart.ar_core.utils;

import android.opengl.GLES20;
import android.util.Log;

public class ARCoreUtils {
    private static final String LOGTAG = "ARCoreUtils";

    // Returns 0 in case it could not initialize the shader
    static int initShader(int shaderType, String shaderSrc) {
        int shader = GLES20.glCreateShader(shaderType);
        // glCreateShader returns 0 when it cannot create an object; in that case no source is
        // uploaded and that 0 is returned as is.
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderSrc);
            GLES20.glCompileShader(shader);
            // Get the compilation status.
            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS,
                    compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                // The info log holds the compiler's messages and is read before the shader is
                // deleted, because it is no longer available afterwards.
                Log.e(LOGTAG,
                        "Could NOT compile shader " + shaderType + " : " + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }

        return shader;
    }

    // Returns 0 in case it could not create a ShaderProgram successfully
    public static int createProgramFromShaderSrc(String vertDesc, String fragDesc) {
        int vertID = initShader(GLES20.GL_VERTEX_SHADER, vertDesc);
        int fragID = initShader(GLES20.GL_FRAGMENT_SHADER, fragDesc);

        // Both shaders must compile before a program object is created, so one bad source fails
        // the whole program with 0.
        if (vertID == 0 || fragID == 0) {
            return 0;
        }

        int progID = GLES20.glCreateProgram();
        if (progID != 0) {
            GLES20.glAttachShader(progID, vertID);
            // checkGLError only logs here and its return value is ignored, so linking goes ahead
            // even after an attach error.
            checkGLError("glAttchShader(vert)");
            GLES20.glAttachShader(progID, fragID);
            checkGLError("glAttchShader(frag)");
            GLES20.glLinkProgram(progID);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(progID, GLES20.GL_LINK_STATUS,
                    linkStatus, 0);

            // A failed link deletes the program and returns 0, the same failure value as a failed
            // compile or a failed glCreateProgram.
            if (linkStatus[0] == 0) {
                Log.e(LOGTAG,
                        "Could NOT link program : " + GLES20.glGetProgramInfoLog(progID));
                GLES20.glDeleteProgram(progID);
                progID = 0;
            }
        }

        return progID;
    }


    /**
     * Calls glGetError until it returns 0, logging each code in hex, and returns the last nonzero
     * code, or 0 when no error was pending. It loops because GL can hold several error flags and
     * each call clears only one.
     */
    public static int checkGLError(String op)
    {
        // Check and warn about GL errors if there is any
        int result = 0;
        for (int error = GLES20.glGetError(); error != 0; error = GLES20.glGetError()) {
            Log.e(LOGTAG, "After operation " + op + " got glError 0x" + Integer.toHexString(error));
            result = error;
        }
        return result;
    }

    /**
     * Converts two points using the camera image size, the screen size, the display rotation
     * (multiplied by 90, so taken as quarter turns) and the sensor orientation in degrees. Results
     * go to element 0 of each out array.
     */
    public static void screenCoordToCameraCoord(int screenX1, int screenY1,
                                                int screenX2, int screenY2,
                                                int imageWidth, int imageHeight,
                                                int screenWidth, int screenHeight,
                                                int[] imageX1, int[] imageY1,
                                                int[] imageX2, int[] imageY2,
                                                int displayRotation, int sensorOrientation)
    {
        float cameraX1;
        float cameraY1;
        float cameraX2;
        float cameraY2;
        float rotatedCameraWidth;
        float rotatedCameraHeight;
        float screenWidthF = screenWidth;
        float screenHeightF = screenHeight;

        // Relative angle between display and sensor; adding 360 keeps the modulo non-negative. For
        // example, displayRotation 0 with sensorOrientation 90 gives 270 (case 3), while
        // displayRotation 1 with 90 gives 0 (the default case).
        int angle = (displayRotation * 90 - sensorOrientation + 360) % 360;
        switch (angle / 90) {
            case 1: {
                // At 90 and 270 degrees the image's width and height swap roles. Point 1 is
                // rotated into the camera frame, while point 2 only has its x and y swapped.
                rotatedCameraWidth = imageHeight;
                rotatedCameraHeight = imageWidth;
                cameraX1 = imageHeight - screenY1;
                cameraY1 = screenX1;
                cameraX2 = screenY2;
                cameraY2 = screenX2;
                break;
            }
            case 2: {
                rotatedCameraWidth = imageWidth;
                rotatedCameraHeight = imageHeight;
                // A 180 degree turn mirrors point 1 against the image size on both axes; point 2
                // is left as given.
                cameraX1 = imageWidth - screenX1;
                cameraY1 = imageHeight - screenY1;
                cameraX2 = screenX2;
                cameraY2 = screenY2;
                break;
            }
            case 3: {
                rotatedCameraWidth = imageHeight;
                rotatedCameraHeight = imageWidth;
                cameraX1 = screenY1;
                cameraY1 = imageWidth - screenX1;
                cameraX2 = screenY2;
                cameraY2 = screenX2;
                break;
            }
            default: {
                rotatedCameraWidth = imageWidth;
                rotatedCameraHeight = imageHeight;
                cameraX1 = screenX1;
                cameraY1 = screenY1;
                cameraX2 = screenX2;
                cameraY2 = screenY2;
                break;
            }
        }


        float aspect = screenHeightF / screenWidthF;
        float posX1;
        float posY1;
        // When screen height/width is below the rotated image's height/width, the image width is
        // widened to height/aspect and point 1 shifts right by half the excess. Otherwise the
        // height is stretched to aspect*width and point 1 shifts down. Example: a 640x480 image at
        // angle 0 on a 1080x1920 screen gives aspect 1.778, which is not below 0.75, so scale is
        // 1137.8 and posY1 is cameraY1 + 328.9.
        if (aspect < rotatedCameraHeight / rotatedCameraWidth) { // compensate diff aspect ratio
            float scale = rotatedCameraHeight / aspect;
            posX1 = cameraX1 + (scale - rotatedCameraWidth) / 2.0f;
            posY1 = cameraY1;
            rotatedCameraWidth = scale;
        } else {
            float scale = aspect * rotatedCameraWidth;
            posY1 = cameraY1 + (scale - rotatedCameraHeight) / 2.0f;
            posX1 = cameraX1;
            rotatedCameraHeight = scale;
        }

        // Each coordinate is divided by the padded extent, multiplied by the screen size and
        // truncated toward zero by the int cast; a null or empty out array is skipped. Continuing
        // the example, cameraY1 of 0 becomes 328.9/1137.8*1920, roughly 555.
        if (imageX1 != null && imageX1.length > 0) imageX1[0] = (int)(posX1 / rotatedCameraWidth * screenWidthF);
        if (imageY1 != null && imageY1.length > 0) imageY1[0] = (int)(posY1 / rotatedCameraHeight * screenHeightF);
        if (imageX2 != null && imageX2.length > 0) imageX2[0] = (int)(cameraX2 / rotatedCameraWidth * screenWidthF);
        if (imageY2 != null && imageY2.length > 0) imageY2[0] = (int)(cameraY2 / rotatedCameraHeight * screenHeightF);
    }

    /**
     * Builds an orthographic projection in OpenGL's column-major order, so the translation terms
     * sit in elements 12 to 14. For example, left 0 and right 100 give element 0 = 0.02 and
     * element 12 = -1, mapping x 0 to -1 and x 100 to 1. Equal left/right, bottom/top or near/far
     * bounds divide by zero. The z scale 2/(near - far) equals -2/(far - near).
     */
    public static float[] getOrthoMatrix(float nLeft, float nRight, float nBottom, float nTop, float nNear, float nFar)
    {
        float[] nProjMatrix = new float[16];
        int i;

        for(i=0;i<16;i++) nProjMatrix[i] = 0.0f;

        nProjMatrix[0*4+0] = 2.0f / (nRight - nLeft);
        nProjMatrix[1*4+1] = 2.0f / (nTop - nBottom);
        nProjMatrix[2*4+2] = 2.0f / (nNear - nFar);
        nProjMatrix[3*4+0] = -(nRight + nLeft) / (nRight - nLeft);
        nProjMatrix[3*4+1] = -(nTop + nBottom) / (nTop - nBottom);
        nProjMatrix[3*4+2] = -(nFar + nNear) / (nFar - nNear);
        nProjMatrix[3*4+3] = 1.0f;

        return nProjMatrix;
    }
}
